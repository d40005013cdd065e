// Stores each file of $SRC as GameScreen.encodeBytes leaves it, as $OUT/NAME.dat.
import java.nio.file.*;
for (Path p : Files.newDirectoryStream(Paths.get(System.getenv("SRC")))) {
    String name = p.getFileName().toString();
    byte[] data = unnamed.GameScreen.encodeBytes(Files.readAllBytes(p));
    Files.write(Paths.get(System.getenv("OUT"), name.substring(0, name.lastIndexOf('.')) + ".dat"), data);
}
/exit
