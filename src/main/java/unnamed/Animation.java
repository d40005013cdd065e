/*
 * Parses a packed animation table from a byte array and draws one frame of a named animation while
 * moving it in a straight line between two points. The constructor cuts the data into one chunk
 * per name, and drawFrame walks the chosen chunk to the requested frame and hands each part to
 * painter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation {
   //声明存储该精灵的所有索引
   public String[] names;
   /**
    * Start of each name's chunk in the data, read as little-endian 16-bit values and kept as
    * signed shorts.
    */
   public short[] offsets;
   public String[] files;
   /**
    * chunks[i] runs from offsets[i] to offsets[i + 1], and the last one runs to the end of the
    * data. Byte 0 is the frame count and byte 1 allows mirroring when non-zero. Then come 4-byte
    * parts, and each frame ends with a -1.
    */
   public byte[][] chunks;
   /**
    * Draws each part; while null, drawFrame still walks the frame but draws nothing.
    */
   public Sprite painter;

    public Animation(byte[] bytes, String name) {
        int i;
        byte textCounts = bytes[2];
        byte fileCounts = bytes[3];

        //初始化读取所有索引
        names = new String[textCounts];
        for(i = 0; i < textCounts; i++) {
            //+4是为了跳过前面的文件头
            names[i] = new String(bytes, 4 + i * 4, 4).trim();
        }

        //多少个偏移量
        offsets = new short[textCounts];
        int offset = 4 + textCounts * 4;
        for(i = 0; i < textCounts; i++) {
            offsets[i] = (short) ((bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8));
            offset += 2;
        }

        // Names take 4 bytes and offsets 2 per entry, padded by 2 when the count is odd; with 3
        // entries the file names start at 22 + 2 = 24.
        int pos = 4 + textCounts * 6;
        if(textCounts % 2 ==1) {
            pos += 2;
        }

        //多少个ch name
        files = new String[fileCounts];
        int end = pos;
        for(i = 0; i < fileCounts; ++i) {
            for(; bytes[end] != 0; ++end) {}
            byte[] nameBytes = new byte[end - pos];
            System.arraycopy(bytes, pos, nameBytes, 0, end - pos);
            files[i] = new StringBuffer(String.valueOf(new String(nameBytes))).append(".ch").toString();
            pos = end + 1;
            ++end;
        }

        chunks = new byte[textCounts][];

        //按偏移量拆出每个索引的帧内容
        for(i = 0; i < textCounts - 1; ++i) {
            int length = offsets[i + 1] - offsets[i];
            chunks[i] = new byte[length];
            System.arraycopy(bytes, offsets[i], chunks[i], 0, length);
        }

        offset = bytes.length - offsets[textCounts - 1];
        chunks[textCounts - 1] = new byte[offset];
        System.arraycopy(bytes, offsets[textCounts - 1], chunks[textCounts - 1], 0, offset);
  }

    //name : 索引名
    //mirror : 为1时左右翻转
    //x0,y0,x1,y1   从哪里走到哪里(x0,y0),(x1,y1)
    //int startFrame, int frame 起始帧 和 当前帧
    public final byte drawFrame(Graphics g, String name, byte mirror, int x0, int y0, int x1, int y1, int startFrame, int frame) {
        int elapsed, drawX, drawY, offset;
        // Returns -1 before the start frame, 1 after the last frame and 0 otherwise.
        if((elapsed = frame - startFrame) < 0) {
            return -1;
        }

        int index = 5;
        //获得该索引名的下标，找不到时用5
        for(int j = 0; j < names.length; ++j) {
            if(name.equals(names[j])) {
                index = j;
                break;
            }
        }

        byte[] chunk;
        byte frameCount;
        //获得一帧的总帧数
        if(elapsed > (frameCount = (chunk = chunks[index])[0])) {
            return 1;
        }

        if(elapsed == frameCount) {
            //已到终点
            drawX = x1;
            drawY = y1;
        } else {
            //位置移动的计算
            drawX = (x1 - x0) * elapsed / frameCount + x0;
            drawY = (y1 - y0) * elapsed / frameCount + y0;
        }

        // Frame data starts after the frame count and the mirror byte.
        offset = 2;
        while(elapsed > 0) {
            //跳过一帧的内容，每帧以-1结束
            while(chunk[offset] != -1) {
                offset += 4;
            }

            offset++;
            --elapsed;
        }

        if(offset < chunk.length) {
            //把整个帧的内容都画完
            while(chunk[offset] != -1) {
                int partX, partFrame;
                //mirror为1且该动画允许翻转(第一字节不为0)时左右翻转
                if(mirror == 1 && chunk[1] != 0) {
                    // Mirroring negates the part's x offset and uses the next sprite frame.
                    partX = drawX - chunk[offset + 2];
                    partFrame = chunk[offset + 1] + 1;
                } else {
                    partX = drawX + chunk[offset + 2];
                    partFrame = chunk[offset + 1];
                }

                int partY = drawY + chunk[offset + 3];
                offset += 4;
                if(painter != null) {
                    painter.drawAt(g, partX, partY, partFrame);
                }
            }

            return 0;
        } else {
            return 0;
        }
  }
}
