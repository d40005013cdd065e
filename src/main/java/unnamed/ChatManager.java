/*
 * Keeps chat messages grouped per friend, with each friend stored as one record in the "im" record
 * store, and turns them into menu and message pages for GameScreen. handleCommand routes the
 * command strings those pages send back, parseScript files incoming messages, and buildMenu and
 * buildReplyMenu build the page text while keeping unreadCount in step. state holds which page is
 * up (1 menu, 2 a friend's messages, 3 reply input, 4 delete menu) and decides how parseScript
 * refreshes the screen. Its Widget methods do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class ChatManager implements Widget {
   public Vector friends;
   /**
    * Highest message id seen, from stored records and parsed messages.
    */
   public long maxRecordId;
   /**
    * Starts at 0 and only moves down to lower ids seen; each reply typed here takes the next id
    * below it, so the first reply with no negative id seen gets -1.
    */
   public long minRecordId;
   /**
    * Total unread messages; buildMenu recounts it from every friend, and the other paths adjust it
    * in place.
    */
   public int unreadCount;
   /**
    * Menu entry on screen; it is removed before each replacement so only one is shown.
    */
   public ChatEntry currentEntry;
   /**
    * Message page of one friend, kept so it can be shown again after an empty reply.
    */
   public ChatEntry lookEntry;
   /**
    * Friend whose messages were last opened; typed replies are stored on it.
    */
   public Friend currentFriend;
   public byte state;

    /**
     * loadRecords always sets friends to a new Vector, so it is non-null from here on.
     */
    public ChatManager() {
    loadRecords();
  }

    public final void paint(Graphics g) {
  }

    public final int getValue(int key) {
    return 0;
  }

    public final byte update(Vector messages) {
    return 0;
  }

    //显示交友记录的menu页
    public final boolean showMenu() {
      //先删除消息查看层，再重新获得菜单页
        if(lookEntry != null) {
            GameScreen.world.widgets.removeElement(lookEntry);
            lookEntry = null;
        }

        String menu;
        //获得固定格式的菜单消息
        if((menu = buildMenu(false)) != null) {
            this.state = 1;
            if(this.currentEntry != null) {
                GameScreen.world.widgets.removeElement(this.currentEntry);
            }

            this.currentEntry = GameScreen.world.createEntry(menu, true);
            this.currentEntry.anchor = 5;
            this.currentEntry.priority = 5;
            this.currentEntry.x = GameScreen.screenWidth - 10;
            this.currentEntry.y = GameScreen.screenHeight - 25;
            this.currentEntry.frame = -1;
            this.currentEntry.kind = 2;
            return true;
        } else {
            GameScreen.messages.addElement("<msg>\u76ee\u524d\u60a8\u6ca1\u6709\u6536\u5230\u4efb\u4f55\u4ea4\u53cb\u6d88\u606f\uff0c\u60c5\u7559\u611f\u89c9\u6b22\u8fce\u60a8{[Y]}");
            GameScreen.world.chatMode = 0;
            return false;
        }
  }

    /**
     * Returns 1 when the command starts with one of the chat prefixes, even if it changes nothing,
     * and 0 when it starts with none of them.
     */
    public final byte handleCommand(String command) {
        //显示消息
        if(command.startsWith("<imshow")) {
            //设置聊天模式
            GameScreen.world.chatMode = 2;

            if(!this.showMenu()) {
                GameScreen.world.chatMode = 0;
            }

          GameScreen.connectProgress = -1;
            return 1;
        }
        //解析旧信息
        if(command.startsWith("<imold")) {
            // Messages passed here keep their unread flag unless that friend's page is open.
            return parseScript(command, false);
        }
        int index;
        //字符串格式：<imAcc 关键字 功能
        if(command.startsWith("<imAcc ")) {
            //判断是否包含第二个" ", 7中的7表示从此索引开始向后查找
            if((index = command.indexOf(" ", 7)) < 0) {
                this.state = 0;
                GameScreen.world.chatMode = 0;
                return 1;
            }

            //查看短信信息
            if(command.startsWith("look", index + 1)) {
              this.lookEntry = new ChatEntry(7);
              this.lookEntry.frame = -1;
                state = 2;
                // The key sits between "<imAcc " and the second space: "<imAcc abc look" gives
                // "abc".
                String reply = this.buildReplyMenu(command.substring(7, index));
                GameScreen.world.setEntryText(this.lookEntry, reply, true);
            } else if(command.startsWith("info", index + 1)) {
                // info, photo and fnd are all forwarded with the leading '<' swapped for '~'.
                GameScreen.queueMessage("~" + command.substring(1));
            } else if(command.startsWith("photo", index + 1)) {
                GameScreen.queueMessage("~" + command.substring(1));
            } else if(command.startsWith("fnd", index + 1)) {
                GameScreen.queueMessage("~" + command.substring(1));
            } else if(command.startsWith("dsel", index + 1)) {
                //状态变化为4
                this.state = 4;
                //如果当前此页不为空，则删除页面，再重新构造
                if(this.currentEntry != null) {
                    GameScreen.world.widgets.removeElement(this.currentEntry);
                }
                this.currentEntry = GameScreen.world.createEntry(this.buildMenu(true), true);
            } else if(command.startsWith("dall", index + 1)) {
                // Asks for confirmation; the answer comes back as a "<imSure" command, handled
                // below.
                GameScreen.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]\u786e\u5b9a|[0]\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001b9\u7684\u4fe1\u606f\u5417\uff1f");
            } else if(command.startsWith("flist", index + 1)) {
                this.state = 0;
                GameScreen.queueMessage("\u001cxy_flist");
            }

            return 1;
        }

        byte result;
        if(command.startsWith("<imSure")) {
            // The character right after "<imSure" is the choice; '1' wipes the whole store, the
            // list and the unread total.
            if(command.charAt(7) == '1') {
                deleteRecord(null);
                this.friends.removeAllElements();
                GameScreen.world.chatMode = 1;
                this.state = 0;
                this.unreadCount = 0;
            } else {
                this.showMenu();
            }

            result = 1;
        } else //删除当前社交的聊天完整记录
            //<imDel  123 0
            if(command.startsWith("<imDel ")) {
            // '0' is the back choice: the menu is shown again. Any other choice deletes.
            if(command.charAt(command.length() - 1) != '0') {
                //取出要删除的关键字
                String key = command.substring(7, command.lastIndexOf(' '));

                for(index = 0; index < this.friends.size(); ++index) {
                    Friend friend;
                    //获取每一个朋友
                    if(key.equals((friend = (Friend)this.friends.elementAt(index)).key)) {
                        // The friend's unread count leaves the total before the friend is dropped.
                        this.unreadCount -= friend.unread;
                        deleteRecord(friend);
                        //删除当前显示的交友信息
                        this.friends.removeElement(friend);

                        //如果删除后，还有剩余交友，则重新显示删除菜单
                        if(this.friends.size() > 0) {
                            GameScreen.messages.addElement(this.buildMenu(true));
                        } else {
                            GameScreen.world.chatMode = 1;
                            GameScreen.messages.addElement("<pmg(g:X)>\u60a8\u5df2\u7ecf\u5220\u9664\u4e86\u5168\u90e8\u7684\u6d88\u606f\u3002");
                        }

                        return 1;
                    }
                }

                // A key that matches no friend changes nothing.
                return 1;
            }
            //显示下一个需要处理的消息
            this.showMenu();
            result = 1;
        }
        else {
            if(command.startsWith("<imMsg ")) {
                //<imMsg 关键字 0
                if(command.charAt(command.length() - 1) == '0') {
                    this.showMenu();
                } else {
                    // The choice is the last character, directly after the key: "<imMsg abc1"
                    // gives key "abc".
                    String key = command.substring(7, command.length() - 1);
                    // The input box answers with "<im key say text", handled by the next branch.
                    String prompt = "<input(@)(64)(x:\u001b<im " + key + " say )>" + "\u4fca\u7537\u9753\u5973\u60f3\u8981\u8bf4\u4ec0\u4e48\uff1f(\u7a7a\u8f93\u5165\u8fd4\u56de)";
                    GameScreen.messages.addElement(prompt);
                    this.state = 3;
                }

                return 1;
            }

            if(command.startsWith("<im ")) {
                if((index = command.indexOf(" say ")) > 0) {
                    // Nothing after " say " means the input was empty: in "<im abc say " the match
                    // is at 7 and the length is 12, so 7 >= 7.
                    if(index >= command.length() - 5) {
                        //空输入，返回消息查看层
                        if(this.lookEntry == null) {
                            return 1;
                        }

                        // Adds the message page back only if it is not already shown.
                        if(!GameScreen.world.widgets.contains(this.lookEntry)) {
                            GameScreen.world.widgets.addElement(this.lookEntry);
                        }
                    } else {
                        // Sends the reply without its '<', then stores it on currentFriend as a
                        // read message with the next negative id and shows it on the message page.
                        GameScreen.commands.addElement(command.substring(1));
                        --this.minRecordId;
                        String[] record;
                        (record = new String[3])[0] = String.valueOf(this.minRecordId);
                        record[1] = "\u4f60\u56de\u590d\u9053\uff1a" + command.substring(index + 5);
                        record[2] = "0";
                        this.currentFriend.messages.addElement(record);
                        this.saveRecord(this.currentFriend);
                        GameScreen.world.setEntryText(this.lookEntry, "<msg>" + record[1], true);
                    }

                    // Both branches return to state 2, the message page.
                    this.state = 2;
                    result = 1;
                } else {
                    result = 1;
                }
            } else {
                result = 0;
            }
        }

        return result;
  }

    //解析 (im:编号 关键字 标题 标签)...>内容 格式的消息并保存
    public final byte parseScript(String script, boolean markRead) {
        System.out.println("script " + script);
        // Slot 0 is unused; 1 id, 2 friend key, 3 title, 4 tag, 5 text, 6 unread flag.
        String[] fields = new String[7];
        int start = script.indexOf("(im:");
        // id, key and title are each ended by character 29, the tag by ')', and the text is
        // everything after the next '>'.
        int end = script.indexOf(29, start);
        fields[1] = script.substring(start + 4, end);
        start = end + 1;
        end = script.indexOf(29, start);
        fields[2] = script.substring(start, end);
        start = end + 1;
        end = script.indexOf(29, start);
        fields[3] = script.substring(start, end);
        start = end + 1;
        end = script.indexOf(")", start);
        fields[4] = script.substring(start, end);
        fields[5] = script.substring(script.indexOf(">", end + 1) + 1);
        // A message for the friend whose page is open counts as read and is shown at once.
        int showing = this.state == 2 && fields[2].equals(this.currentFriend.key) ? 1 : 0;
        fields[6] = showing != 0?"0":"1";
        // markRead stores the message as read and never shows it live.
        if (markRead)
        {
            showing = 0;
            fields[6] = "0";
        }
        Friend friend;
        // addMessage returns null for an id this friend already has, so a repeated message is not
        // saved again.
        if((friend = this.addMessage(fields)) != null) {
            this.saveRecord(friend);
        }

        //显示菜单页
        if(this.state == 1) {
            this.showMenu();
        } else if(this.state == 4) {
            //重新构造删除菜单
            if(this.currentEntry != null) {
                GameScreen.world.widgets.removeElement(this.currentEntry);
            }

            this.currentEntry = GameScreen.world.createEntry(this.buildMenu(true), true);
        } else if(showing != 0) {
            //正在查看这个交友的消息时，直接显示新消息
            GameScreen.world.setEntryText(this.lookEntry, "<qmsg>" + fields[5], true);
        }

        return 1;
    }

    //根据所有交友记录生成菜单数据，并重新统计未读数
    private String buildMenu(boolean deleting) {
        // Rebuilding recounts unreadCount from scratch and clears currentFriend.
        if(this.friends.size() == 0) {
            return null;
        } else {
            this.currentFriend = null;
            this.unreadCount = 0;
            StringBuffer menu = new StringBuffer();
            // The header decides which command the choices send: "<imDel " for the delete menu,
            // "<imAcc " otherwise.
            if(deleting) {
                menu.append("<menu(x:\u001b<imDel )(g:X)(c:[ 1]\u5220\u9664|[ 0]\u8fd4\u56de)>\u8981\u5220\u9664\u54ea\u4e9b\uff1f");
            } else {
                menu.append("<menu(x:\u001b<imAcc )(g:X)(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dall]\u5168\u90e8\u5220\u9664|[ dsel]\u9009\u62e9\u5220\u9664)>{p}\u79c1\u804a\u8bb0\u5f55|[ flist]{f}\u597d\u53cb\u5217\u8868");
            }

            for(int i = 0; i < this.friends.size(); ++i) {
                Friend friend;
                this.unreadCount += (friend = (Friend)this.friends.elementAt(i)).unread;
                menu.append("|[");
                menu.append(friend.key);
                menu.append("]");
                // {nb} marks a friend with unread messages, {b} one without.
                if(friend.unread > 0) {
                    menu.append("{nb} ");
                } else {
                    menu.append("{b} ");
                }

                menu.append(friend.title);
                menu.append("[");
                menu.append(friend.tag);
                menu.append("](");
                menu.append(friend.messages.size());
                menu.append(")");
                menu.append("\u0018z");
            }

            return menu.toString();
        }
    }

    //生成查看某个交友全部消息的页面，并把消息标记为已读
    private String buildReplyMenu(String key) {
        // The reply choice comes back as "<imMsg " plus the key and the choice digit, which
        // handleCommand splits.
        StringBuffer page = new StringBuffer("<qmsg(x:\u001b<imMsg " + key + ")(c:[1]回复|[0]返回)>");
        int i;
        Friend friend;
        for(i = 0; i < this.friends.size(); ++i) {
            if(key.equals((friend = (Friend)this.friends.elementAt(i)).key)) {
                this.unreadCount -= friend.unread;

                for(int j = 0; j < friend.messages.size(); ++j) {
                    String[] message = (String[])friend.messages.elementAt(j);
                    page.append(message[1]);
                    page.append("\u001a");
                    if("1".equals(message[2])) {
                        message[2] = "0";
                    }
                }

                // The record is rewritten only when the friend's unread count drops from above
                // zero.
                if(friend.unread > 0) {
                    friend.unread = 0;
                    this.saveRecord(friend);
                }

                this.currentFriend = friend;
                break;
            }
        }

        // With an unknown key the page has only its header and currentFriend keeps its old value.
        return page.toString();
    }

    /**
     * Files one parsed message under the friend with its key and returns that friend, or null when
     * that friend already holds a message with the same id.
     */
    private Friend addMessage(String[] fields) {
        if(this.friends == null) {
            this.friends = new Vector();
        }

        long id;
        if((id = Long.parseLong(fields[1])) > this.maxRecordId) {
      this.maxRecordId = id;
    }

        // Only ids below zero can lower minRecordId, keeping the reply ids below them.
        if(id < 0L) {
            if(this.minRecordId > id) {
          this.minRecordId = id;
        }
      }

      for(int i = 0; i < this.friends.size(); ++i) {
            Friend friend;
            int duplicate = 0;
            int matched = 0;
            // Only a friend with a matching key is checked for duplicates; others are passed over.
            if(fields[2].equals((friend = (Friend)this.friends.elementAt(i)).key)) {
                matched = 1;

            for(int j = 0; j < friend.messages.size(); ++j) {
                String[] message = (String[])friend.messages.elementAt(j);
                    if(fields[1].equals(message[0])) {
                    duplicate = 1;
                    break;
                }
              }
                }

        if(matched != 0) {
                if(duplicate != 0) {
                    return null;
                }

        String[] message;
                (message = new String[3])[0] = fields[1];
                message[1] = fields[5];
                message[2] = fields[6];
                friend.messages.addElement(message);
                if("1".equals(fields[6])) {
                    ++friend.unread;
                    ++this.unreadCount;
                }

                return friend;
              }
            }

    Friend friend;
    (friend = new Friend()).key = fields[2];
        friend.unread = 1;
        friend.messages = new Vector();
        friend.title = fields[3];
        friend.tag = fields[4];

        String[] message;
        (message = new String[3])[0] = fields[1];
        message[1] = fields[5];
        message[2] = fields[6];
        friend.messages.addElement(message);
        this.friends.addElement(friend);
        ++this.unreadCount;
        return friend;
  }

    /**
     * Rebuilds friends from every record in the "im" store, creating the store if absent, and
     * widens the id range to each friend's ids. A failure midway is printed and the friends read
     * so far are kept.
     */
    private void loadRecords() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        this.friends = new Vector();

                try {
                  store = RecordStore.openRecordStore("im", true);
                    enumeration = store.enumerateRecords(null, null, false);

                    while(enumeration.hasNextElement()) {
                        int recordId = enumeration.nextRecordId();
                        byte[] record = store.getRecord(recordId);
                        Friend friend = new Friend();
                        friend.load(record, recordId);
                        if(this.maxRecordId < friend.maxId) {
                            this.maxRecordId = friend.maxId;
                        }

                        if(this.minRecordId > friend.minId) {
                            this.minRecordId = friend.minId;
                        }

                        this.friends.addElement(friend);
                      }
                    }

            catch (Exception e) {
                e.printStackTrace();
        } finally {
            // Closing and destroying are attempted even after a failure, and their own errors are
            // ignored.
            if(store != null) {
                    try {
                      store.closeRecordStore();
                } catch (Exception e) {

            }
            }

            if(enumeration != null) {
                    try {
            enumeration.destroy();
                } catch (Exception e) {
            }
        }

      }

    }

    /**
     * With null, deletes the whole store and writes every friend again with fresh record ids.
     * Otherwise it writes one friend, replacing its record if saved before or adding one and
     * keeping the new id.
     */
    private boolean saveRecord(Friend friend) {
        RecordStore store = null;

        try {
            if(friend == null) {
                RecordStore.deleteRecordStore("im");
                store = RecordStore.openRecordStore("im", true);
                for(int i = 0; i < this.friends.size(); ++i) {
                    byte[] data = (friend = (Friend)this.friends.elementAt(i)).encode();
                    friend.recordId = store.addRecord(data, 0, data.length);
                }

                return true;
            }

            store = RecordStore.openRecordStore("im", true);
            // Below 2048 free bytes a warning is queued but the write still goes ahead.
            if(store.getSizeAvailable() < 2048) {
                GameScreen.messages.addElement("<pmg(g:X)>\u60a8\u7684\u5b58\u50a8\u7a7a\u95f4\u592a\u5c0f\uff0c\u8bf7\u9a6c\u4e0a\u5220\u9664\u65e0\u7528\u4fe1\u606f\uff0c\u5426\u5219\u5c06\u4e22\u5931\u6700\u65b0\u53d1\u9001\u7ed9\u60a8\u7684\u4fe1\u606f");
            }

            byte[] data = friend.encode();
            if(friend.saved) {
                store.setRecord(friend.recordId, data, 0, data.length);
            } else {
              friend.recordId = store.addRecord(data, 0, data.length);
            }

            friend.saved = true;
        } catch (Exception e) {
            e.printStackTrace();
            // A full store gets its own message; every failure returns false.
            if(e instanceof RecordStoreFullException) {
                GameScreen.messages.addElement("<pmg(g:X)>\u624b\u673a\u5b58\u50a8\u5df2\u6ee1\u3002\u8bf7\u5220\u9664\u60a8\u7684\u90e8\u5206\u8bb0\u5f55\uff0c\u4ee5\u4fbf\u7a7a\u51fa\u7a7a\u95f4\u3002");
            }

            return false;
        } finally {
            if(store != null) {
                try {
            store.closeRecordStore();
          } catch (Exception e) {
          }
      }

    }

        return true;
  }

    /**
     * With null, deletes the whole "im" store; otherwise deletes the friend's record only if it
     * was saved, since an unsaved friend has no record id. Returns false if a store call throws.
     */
    private static boolean deleteRecord(Friend friend) {
        RecordStore store = null;

      try {
            if(friend == null) {
                RecordStore.deleteRecordStore("im");
            } else if(friend.saved) {
                store = RecordStore.openRecordStore("im", true);
                store.deleteRecord(friend.recordId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
            }
        finally {
            if(store != null) {
                try {
            store.closeRecordStore();
          } catch (Exception e) {
            }
        }
      }

        return true;
  }
}
