/*
 * Draws a die that hops across the screen along fixed arcs, plus a separate bar image, and picks a
 * face value from a bit mask. drawRoll advances frame on each call, and a negative frame hides the
 * die.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//骰子
public final class DiceView {
   public Image hangImage;
   public Image diceImage;
   public int state;
   public int rollCount;
   /**
    * One more than the face index shown once the roll settles.
    */
   public int frameCount;
   public int frame;
   public int x;
   public int y;
   public int speed;
   public int targetFrame;
   public int lastFace;
   public int lastValue;
   public byte flags;
   public String[] labels = new String[]{"\u6536\u76ca", "\u9000\u51fa"};     //收益、退出

    public DiceView() {
    this.hangImage = GameScreen.loadImage("hang");
    this.diceImage = GameScreen.loadImage("saizi");
  }



    //画上面那个杠杠
    public final void drawHang(Graphics graphics, int initx, int inity) {
        if(hangImage != null) {
            graphics.setClip(initx, inity, 62, 22);
            graphics.drawImage(hangImage, initx, inity, Graphics.TOP | Graphics.LEFT);
        }
  }

    public final void drawRoll(Graphics graphics) {
        if(frame  < 0) {
            return;
        }

        //小于24帧
        if(frame < 24) {
            if(frame < 18) {
                x += speed;
            }

            // y traces three arcs: 0, 16, 64, 144 for steps 0 to 3, then down to 82 at step 6 and
            // 154 at 9, then 139, 127 at 12 and 154 at 15, where it stays.
            if(frame <= 3) {
                y = 16 * frame * frame;
            } else if(frame <= 9) {
                y = 82 + 8 * (6 - frame) * (6 - frame);
            } else if(frame <= 15) {
                y = 127 + 3 * (12 - frame) * (12 - frame);
            }

            ++frame;
        }

        // frame was already advanced, so steps 0 to 14 show random faces and step 15 on shows the
        // final one.
        if(frame < 16) {
            //从12个骰子图案中随机画一个
            drawDie(graphics, x, y, Math.abs(GameScreen.random.nextInt() % 12));
        } else {
            //画最终掷出的骰子
            drawDie(graphics, x, y, frameCount - 1);
        }
  }


    /**
     * Scans bits start to 3, then wraps to 0 to start-1, returning 8 minus the first set bit, or 0
     * if none is set; mask 0b0101 from start 1 gives 6.
     */
    public static int pickFace(int mask, int start) {
        int bit;
        for(bit = start; bit < 4; ++bit) {
            if((mask & 1 << bit) > 0) {
                return 8 - bit;
            }
        }

        for(bit = 0; bit < start; ++bit) {
            if((mask & 1 << bit) > 0) {
                return 8 - bit;
            }
        }

        return 0;
    }



    //画骰子图案中的一帧
    private void drawDie(Graphics graphics, int initx, int inity, int frameWidth) {
        if(diceImage != null) {
            //边长为21的骰子
            graphics.setClip(initx, inity, 21, 22);
            // Faces sit side by side 21 pixels apart. Shifting the image left by 21 * index brings
            // that face into the clip.
            graphics.drawImage(diceImage, initx - 21 * frameWidth, inity, Graphics.TOP | Graphics.LEFT);
        }
  }
}
