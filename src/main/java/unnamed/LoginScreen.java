/*
 * Runs the login front end: a cover menu, account and password prompts, a character list, gender
 * choice for a new character, and a step to enter or delete a character. getValue turns key codes
 * into cursor moves within the current state and either queues server requests or pushes message
 * strings onto GameScreen.messages. Replies and prompt results come back through update, which
 * passes each string to handleCommand; that method advances the state, with loadMenu building the
 * list and initCreate starting creation. Input, reply handling and paint all share the cursor,
 * items and entries fields, so those two builders reset them together.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginScreen implements Widget {
    // 0 = cover menu, 60 = gender selection, 80 = character list, 90 = character actions, -2 = request sent
    public int state;
    /**
     * cursor means a different thing in each state: 0..5 on the cover, 0 or 1 for gender and for
     * the action step, and 0..count-1 in the list.
     */
    public Image coverImage;
    public int cursor;
    /**
     * Up to three sprites, put in the first free slot by addSlot; the list, gender and action
     * screens index into them with cursor or selectedSlot.
     */
    public Sprite[] items;
    /**
     * Raw list tokens; a null entry marks the new-character row.
     */
    public String[] entries;
    public int count;
    /**
     * menuData keeps the last list reply so the back key on the gender screen can rebuild the
     * list.
     */
    public int selectedSlot;
    public String selectedName;
    public String newName;
    public String menuData;
    public String pendingUser;
    /**
     * Two-character label width, used as the unit for highlight bars and for centring text.
     */
    public int nameWidth = GameScreen.font.stringWidth("确定");
    public String[] genders = {"男性", "女性"};
    public boolean createMode;
    public String[] connectionModes = {"网络A", "网络B", "高速1"};
    /**
     * Static and set only in the constructor, when a stored "usr" setting exists and does not
     * start with char 0x1f; it decides whether the cover draws the register image and which text
     * showConnectionInfo shows.
     */
    public static boolean loggedIn = false;

    public LoginScreen() {
        if (GameScreen.getSetting("usr") != null && ! GameScreen.getSetting("usr").startsWith("" + (char) 0x1f)) {
            loggedIn = true;
        }
        this.coverImage = GameScreen.loadImage("cover");
        this.items = new Sprite[3];
    }

    public final int getValue(final int n) {
        // -1000 is the value returned on every path; that code itself returns at once, without
        // asking the canvas for a game action.
        if (n == -1000) {
            return -1000;
        }
        final int gameAction = GameScreen.instance.getGameAction(n);
        if (this.state == 0) {
            // The cover cursor wraps over six entries, so Up from 0 lands on 5 and Down from 5
            // lands on 0.
            if (gameAction == Canvas.LEFT || gameAction == Canvas.UP) {
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 5;
                }
            }
            else if (gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN) {
                ++this.cursor;
                if (this.cursor > 5) {
                    this.cursor = 0;
                }
            }
            else if (gameAction == Canvas.FIRE || n == -6) {
                // Entries 0, 1 and 2 all show the connection info; the "setted" branch of
                // handleCommand reads this same cursor later, so it decides what follows.
                if (this.cursor < 3) {
                    if ("j2me".equals(System.getProperty("microedition.platform"))) {
                        GameScreen.instance.getVersion("simulator");
                    }
                    else {
                        // With no "ua_ed" setting a network test text is shown through world
                        // instead, and the method returns early; the "<r>finish_getua" reply later
                        // brings up the connection info.
                        if (GameScreen.getSetting("ua_ed") == null) {
                            GameScreen.world.connected = false;
                            GameScreen.world.menuItems.removeAllElements();
                            GameScreen.world.showText("<pmg(i)>{link}网络测试" + (char) 0x1d + "   阿月提示您，第一次启动客户端需要做网络测试。该过程最多持续30秒。" + (char) 0x1a + "   {:-)}请耐心等待。");
                            final ChatEntry chatEntry;
                            (chatEntry = (ChatEntry) GameScreen.world.menuItems.firstElement()).pending = null;
                            GameScreen.world.selectEntry(0, null);
                            GameScreen.connectProgress = 1;
                            return -1000;
                        }
                    }
                    this.showConnectionInfo();
                }
                else if (this.cursor == 3) {
                    // Each mode is appended as "|[i]name", giving "|[0]网络A|[1]网络B|[2]高速1" for the
                    // three modes; sel carries the current mode.
                    String str = "<menu(bg)(sel:" + GameScreen.connectionMode + ")(x:" + (char) 0x1b + "<setting)>请设置网络，小云提示您，尝试以下各种连接方式，无任何额外费用{8-D}";
                    for (int n2 = 0; n2 < this.connectionModes.length; ++n2) {
                        str = str + "|[" + n2 + "]" + this.connectionModes[n2];
                    }
                    GameScreen.messages.addElement(str);
                }
                else if (this.cursor == 4) {
                    final byte[] loadResource;
                    // The second argument is the low byte of the file length, so a 300-byte file
                    // passes 44; the bytes are then read as UTF-8.
                    GameScreen.decodeBytes(loadResource = GameScreen.loadResource("/csys/help.dat"), (byte) (loadResource.length & 0xFF));
                    try {
                        GameScreen.messages.addElement("<pmg(i)(c:[]确定|)>注册信息" + (char) 0x1d + new String(loadResource, "UTF-8"));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else if (this.cursor == 5) {
                    GameScreen.midlet.notifyDestroyed();
                }
            }
        }
        else if (this.state == 60) {
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                // Flipping with 1 - cursor relies on cursor already being 0 or 1, which initCreate
                // makes sure of by setting 1.
                this.cursor = 1 - this.cursor;
            }
            else if (n == -6 || gameAction == Canvas.FIRE) {
                this.selectedName = this.items[this.cursor].name;
                // When createMode is set, the chosen name alone is sent; otherwise a name prompt
                // follows, and its result returns as a "<name" string.
                if (this.createMode) {
                    GameScreen.queueMessage(this.selectedName);
                    GameScreen.connectProgress = 1;
                }
                else {
                    GameScreen.queueMessage("" + (char) 0x1b + "<input(x:" + (char) 0x1b + "<name)(8)>角色名字（小云提示：角色名2-4个汉字）");
                }
            }
            else if (n == -7 && this.menuData != null) {
                this.loadMenu(this.menuData);
            }
        }
        else if (this.state == 80) {
            if (gameAction == Canvas.UP) {
                --this.cursor;
                if (this.cursor < 0) {
                    // Wrapping uses count, which includes the new-character row when fewer than
                    // three characters exist.
                    this.cursor = this.count - 1;
                }
            }
            else if (gameAction == Canvas.DOWN) {
                ++this.cursor;
                if (this.cursor >= this.count) {
                    this.cursor = 0;
                }
            }
            else if (n == -6 || gameAction == Canvas.FIRE) {
                if (this.entries[this.cursor] == null) {
                    this.initCreate();
                }
                else {
                    this.selectedSlot = this.cursor;
                    this.state = 90;
                    this.cursor = 0;
                }
            }
            else if (n == -7) {
                // Leaving the list clears the session id and sequence before returning to the
                // cover.
                GameScreen.sessionId = "";
                GameScreen.sequence = 0;
                this.state = 0;
            }
        }
        else if (this.state == 90) {
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                this.cursor = (this.cursor == 0) ? 1 : 0;
            }
            else if (n == -6 || gameAction == Canvas.FIRE) {
                if (this.cursor == 0) {
                    // Requests use 1-based slots, so slot index 0 sends "sel 1".
                    GameScreen.queueMessage("sel " + (this.selectedSlot + 1));
                    GameScreen.connectProgress = 1;
                }
                else {
                    GameScreen.queueMessage("del " + (this.selectedSlot + 1));
                    GameScreen.connectProgress = 1;
                }
                // getValue has no branch for state -2, so keys are ignored while paint keeps
                // showing the action screen.
                this.state = -2;
            }
            else if (n == -7) {
                this.state = 80;
                this.cursor = 0;
            }
        }
        return -1000;
    }

    /**
     * A string that handleCommand consumes is removed and index stays put, so the next element,
     * now shifted down, is checked next; a negative result would end the pass at once, but
     * handleCommand as shown returns only 0 or 1. Array elements are skipped and kept.
     */
    public final byte update(final Vector vector) {
        int index = 0;
        while (index < vector.size()) {
            final Object element = vector.elementAt(index);
            byte command = 0;
            if (!element.getClass().isArray()) {
                command = this.handleCommand((String) element);
            }
            if (command != 0) {
                if (vector.size() > index) {
                    vector.removeElementAt(index);
                }
                if (command < 0) {
                    return command;
                }
                continue;
            }
            ++index;
        }
        return 0;
    }

    private byte handleCommand(final String s) {
        if (s.startsWith("<logon")) {
            // A bare "<logon" (six characters) is an empty entry and returns to the cover;
            // otherwise the rest is the account, held in pendingUser until the password arrives.
            if (s.length() == 6) {
                this.state = 0;
            }
            else {
                this.pendingUser = s.substring(6);
                String s2 = "<input(x:" + (char) 0x1b + "<ch-pwd)>请输入密码（小云提示您：密码要记牢，空输入返回）=^_^=";
                String s3;
                if ((s3 = GameScreen.getSetting("pwd")) != null) {
                    // A stored password is added after a 0x1d character to prefill the prompt.
                    s2 = s2 + "" + (char) 0x1d + s3;
                }
                GameScreen.messages.addElement(s2);
            }
            return 1;
        } else if (s.startsWith("<ch-pwd")) {
            // An empty password drops pendingUser and returns to the cover; a non-empty one stores
            // both settings and then pushes the stored "borough" string as the next message.
            if (s.length() == 7) {
                this.state = 0;
                this.pendingUser = null;
            }
            else {
                GameScreen.setSetting("usr", this.pendingUser);
                GameScreen.setSetting("pwd", s.substring(7));
                GameScreen.messages.addElement(GameScreen.getSetting("borough"));
            }
            return 1;
        }
        else if (s.startsWith("<r>charset")) {
            this.cursor = 0;
            this.loadMenu(s);
            GameScreen.connectProgress = -1;
            return 1;
        }
        else if (s.startsWith("<r>create")) {
            this.initCreate();
            GameScreen.connectProgress = -1;
            // "<r>create" has nine characters, so createMode needs at least two more: "<r>create"
            // plus one character gives length 10 and leaves it false.
            this.createMode = (s.length() > 10);
            return 1;
        }
        else if (s.startsWith("<name")) {
            // A non-empty name is sent as "<create>" plus gender name, a colon and new name; state
            // 110 has no input branch and paints only the background and command bar.
            if (s.length() > 5) {
                this.newName = s.substring(5);
                GameScreen.queueMessage("<create>" + this.selectedName + ":" + this.newName);
                this.state = 110;
                GameScreen.connectProgress = 1;
            }
            else {
                this.initCreate();
            }
            return 1;
        }
        else if (s.startsWith("setted")) {
            // Here cursor still holds the cover choice: 0 pushes the "borough" string, 1 asks for
            // an account, and 2 opens a web page.
            if (this.cursor == 0) {
                GameScreen.messages.addElement(GameScreen.getSetting("borough"));
            }
            else if (this.cursor == 1) {
                String s2 = "<input(x:" + (char) 0x1b + "<logon)>请输入帐号（小云提示您：请记牢帐号，空输入返回封面），星河科技所有产品帐号通用。";
                String s3;
                // The account prompt is prefilled only with a stored account that does not begin
                // with char 0x1f.
                if ((s3 = GameScreen.getSetting("usr")) != null && !s3.startsWith("" + (char) 0x1f)) {
                    s2 = s2 + "" + (char) 0x1d + s3;
                }
                GameScreen.messages.addElement(s2);
            }
            else if (this.cursor == 2) {
                String setting = GameScreen.getSetting("usr");
                String setting2 = GameScreen.getSetting("pwd");
                String str2 = "http://mobile.example";
                String s5;
                String form = null;
                // With a usable stored account the page is posted with the encoded account and
                // password; otherwise the index page is fetched with no form.
                if (setting != null && setting.charAt(0) != (char) 0x1f) {
                    // the account goes in the posted form, not in the address
                    s5 = str2 + "/towap.jsp";
                    form = "username=" + formValue(setting) + "&password=" + formValue(setting2) + "&type=1&game=dshx";
                }
                else {
                    s5 = str2 + "/index.jsp?u=a";
                }
                final Vector vector;
                (vector = new Vector()).addElement(s5);
                // connectionMode % 2 folds mode 2 onto 0, so only 0 or 1 reaches WebLoader.
                new WebLoader(vector, form, GameScreen.connectionMode % 2);
            }
            return 1;
        }
        else if (s.startsWith("<r>finish_getua")) {
            this.showConnectionInfo();
            return 1;
        }
        return 0;
    }

    // A form value: letters and digits stay, every other UTF-8 byte becomes %XX.
    private static String formValue(final String value) {
        final StringBuffer encoded = new StringBuffer();
        try {
            final byte[] bytes = value.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masking to 0..255 keeps the bytes of multi-byte characters positive, so '中' (E4
                // B8 AD) becomes "%E4%B8%AD" and a space becomes "%20".
                final int b = bytes[i] & 0xff;
                if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')) {
                    encoded.append((char) b);
                }
                else {
                    encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        }
        catch (java.io.UnsupportedEncodingException ex) {
        }
        // If UTF-8 were unsupported the catch leaves the buffer empty, and an empty string is
        // returned.
        return encoded.toString();
    }

    /**
     * Both texts index connectionModes with connectionMode, which has to stay in 0..2; only the
     * logged-in text includes the stored account and password.
     */
    private void showConnectionInfo() {
        if (LoginScreen.loggedIn) {
            GameScreen.messages.addElement("<pmg(i)(c:[" + (char) 0x1b + "setted]确定|)>设置信息" + (char) 0x1d + "您当前的用户名是:" + GameScreen.getSetting("usr") + (char) 0x1a + "您当前的密码是:" + GameScreen.getSetting("pwd") + (char) 0x1a + "您当前的连接方式是" + this.connectionModes[GameScreen.connectionMode] + (char) 0x1a + "欢迎进入大宋豪侠官网http://portal.example{:%}如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。" + (char) 0x1a + " " + (char) 0x1b + "每周一和周四上午" + (char) 0x1b + "9为例行停机维护时间。藕是十一服小云{:%}有空找藕玩{8-D}如果无法登陆，请换个时间再试。" + (char) 0x1a + "使用高速连接第一次需要同步更多资料，请耐心等待{rht}");
            return;
        }
        GameScreen.messages.addElement("<pmg(i)(c:[" + (char) 0x1b + "setted]确定|)>设置信息" + (char) 0x1d + "您当前的连接方式是" + this.connectionModes[GameScreen.connectionMode] + (char) 0x1a + "欢迎进入大宋豪侠官网http://portal.example{:%}如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。" + (char) 0x1a + " " + (char) 0x1b + "3每周一和周四上午" + (char) 0x1b + "9为例行停机维护时间。藕是十一服小云{:%}有空找藕玩{f}欢迎大家定居十一服{[Y]}如果无法登陆，请换个时间再试。" + (char) 0x1a + "使用高速连接第一次需要同步更多资料，请耐心等待{rht}");
    }

    private void addSlot(final String s) {
        // If all three slots are already filled, the loaded sprite is dropped.
        final Sprite loadSprite = Avatar.loadSprite(s);
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] == null) {
                this.items[i] = loadSprite;
                break;
            }
        }
    }

    private void initCreate() {
        this.items = new Sprite[3];
        // Slot 0 gets sprite "91" and slot 1 gets "95"; paint labels them with genders in that
        // order.
        this.addSlot("91");
        this.addSlot("95");
        this.cursor = 1;
        this.state = 60;
    }

    private void loadMenu(final String menuData) {
        this.menuData = menuData;
        this.entries = new String[3];
        this.items = new Sprite[3];
        int n = 0;
        GameScreen.instance.initTokenizer(menuData, 11, "|[");
        String nextToken;
        while ((nextToken = GameScreen.instance.nextToken()) != null) {
            this.entries[n] = nextToken;
            // Characters from index 3 up to the first colon name the sprite; paint shows the text
            // after that colon.
            this.addSlot(nextToken.substring(3, nextToken.indexOf(":")));
            ++n;
        }
        // One row is added for new characters unless three already exist: two tokens give count 3
        // with row 2 as the new entry, and three tokens give 3 with no new row.
        if (n >= 3) {
            this.count = 3;
        }
        else {
            this.count = n + 1;
        }
        this.cursor = 0;
        this.state = 80;
    }

    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.state == 0) {
            graphics.drawImage(this.coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (!LoginScreen.loggedIn) {
                graphics.drawImage(GameScreen.getCachedImage("register"), 125, 174, Graphics.TOP | Graphics.LEFT);
            }
            // The marker moves 23 pixels per entry, from y 180 for entry 0 to y 295 for entry 5.
            graphics.drawImage(GameScreen.getCachedImage("opt"), 105, 180 + 23 * this.cursor, Graphics.TOP | Graphics.LEFT);
            return;
        }
        GameScreen.instance.drawBackground(graphics);
        if (this.state == 60) {
            GameScreen.drawText(graphics, 0, 0, "选择角色性别：", 16777215);
            for (int n = GameScreen.screenWidth / 4, i = 0; i < 2; ++i) {
                // Slot 0 is drawn 40 pixels below slot 1; the highlighted slot uses frame 1 and
                // gets a bar behind its label.
                final int n2 = GameScreen.screenHeight / 3 + 40 * (1 - i);
                if (i == this.cursor) {
                    this.items[i].drawFrame(graphics, n, n2, 1, GameScreen.frameCount);
                    GameScreen.fillBar(graphics, n + 24, n2 - 20, this.nameWidth + 8, 3199231);
                }
                else {
                    this.items[i].drawFrame(graphics, n, n2, 0, GameScreen.frameCount);
                }
                GameScreen.drawText(graphics, n + 28, n2 - 20, this.genders[i], 16777215);
            }
            GameScreen.drawText(graphics, GameScreen.screenWidth / 2 - 2 * this.nameWidth, GameScreen.screenHeight / 3 + 100, "如需注册帐号请进", 0);
            GameScreen.drawText(graphics, GameScreen.screenWidth / 2 - 3 * this.nameWidth, GameScreen.screenHeight / 3 + 120, "入游戏后按041进行免费注册", 0);
        }
        else if (this.state == 80) {
            int n3 = 0;
            while (true) {
                // with all three slots taken there is no "new character" entry
                if (n3 >= 3) {
                    GameScreen.instance.drawCommandBar(graphics, "确定", "返回", false);
                    return;
                }
                final String s;
                if ((s = this.entries[n3]) == null) {
                    break;
                }
                final String substring = s.substring(s.indexOf(":") + 1);
                // Rows are 30 pixels apart, with sprites at y 78 and text at y 56 for row 0.
                this.items[n3].drawFrame(graphics, 30, 30 * n3 + 78, (n3 == this.cursor) ? 1 : 0, GameScreen.frameCount);
                if (n3 == this.cursor) {
                    GameScreen.fillBar(graphics, 52, 30 * n3 + 56, 3 * this.nameWidth, 3199231);
                }
                GameScreen.drawText(graphics, 60, 30 * n3 + 56, substring, 16777215);
                ++n3;
            }
            final String newLabel = "【新建角色】";
            // The loop stops at the first null entry, so n3 here is the new row's index, equal to
            // count - 1.
            if (this.cursor == n3) {
                GameScreen.fillBar(graphics, 52, 30 * n3 + 56, 3 * this.nameWidth, 3199231);
            }
            GameScreen.drawText(graphics, 54, 30 * n3 + 56, newLabel, 16777215);
        }
        else if (this.state == 90 || this.state == -2) {
            this.items[this.selectedSlot].drawFrame(graphics, GameScreen.screenWidth / 2 - 8, 80, 1, GameScreen.frameCount);
            // The bar moves 20 pixels down to highlight "删除角色" when cursor is 1.
            GameScreen.fillBar(graphics, GameScreen.screenWidth / 2 - this.nameWidth - 2, 90 + 20 * this.cursor, this.nameWidth * 2 + 4, 3199231);
            GameScreen.drawText(graphics, GameScreen.screenWidth / 2 - this.nameWidth, 90, "进入游戏", 16777215);
            GameScreen.drawText(graphics, GameScreen.screenWidth / 2 - this.nameWidth, 110, "删除角色", 16777215);
        }
        // States 60, 90, -2 and 110, and a list that still has the new-character row, all end here
        // with the same command bar.
        GameScreen.instance.drawCommandBar(graphics, "确定", "返回", false);
    }
}
