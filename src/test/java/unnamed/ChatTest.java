package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** The friend chat, with the stand-in's three messages from two friends. */
public class ChatTest extends ServerTest {
	/**
	 * The counter is static so it outlives JUnit's new instance per test, giving names chat1,
	 * chat2 and so on.
	 */
	static int account;
	ChatManager chat;

	@Before
	public void setUp() {
		// Deleting the store first keeps messages stored by an earlier test out of the counts.
		Game.deleteStore("im");
		Game.cover();
		Game.enterGame("chat" + ++account);
		Game.until(() -> Game.box() != null && "\u001b<imshow".equals(Game.choice(0)));
		chat = GameScreen.world.chat;
	}

	/** Opens the friend menu from the server's box. */
	private ChatEntry menu() {
		Game.key(-6);
		return chat.currentEntry;
	}

	/** Picks the item of the open menu, and the choice when it has one. */
	private static void pick(int item, int choice) {
		GameScreen.world.selectEntry(item, null);
		Game.key(-5);
		if (choice >= 0) {
			((ChatEntry) GameScreen.world.widgets.lastElement()).choice = choice;
			Game.key(-5);
		}
	}

	/**
	 * Searches the list linearly and returns null when no friend has the key, which the delete
	 * test relies on.
	 */
	private Friend friend(String key) {
		for (int i = 0; i < chat.friends.size(); i++) {
			if (key.equals(((Friend) chat.friends.elementAt(i)).key))
				return (Friend) chat.friends.elementAt(i);
		}
		return null;
	}

	@Test
	public void messagesAreKeptCountedAndNotDoubled() throws Exception {
		assertEquals(2, chat.friends.size());
		assertEquals(3, chat.unreadCount);
		GameScreen.queueMessage("sel 1");
		// lastIndexOf above indexOf means "sel 1" reached the server at least twice.
		Game.until(() -> Game.server.received.lastIndexOf("sel 1") > Game.server.received.indexOf("sel 1"));
		Game.frames(20);
		// Even with the messages fetched again, k1 still holds two, not four.
		assertEquals(2, friend("k1").messages.size());
		// After the restart the counts come from the store, so the unread count and the second
		// message's text survived.
		Game.restart();
		chat = GameScreen.world.chat;
		assertEquals(2, friend("k1").unread);
		assertEquals("\u5728\u5417\uff1f", ((String[]) friend("k1").messages.elementAt(1))[1]);
	}

	@Test
	public void showOpensTheMenuOrTheNotice() {
		ChatEntry menu = menu();
		assertTrue(GameScreen.world.widgets.contains(menu));
		assertEquals(3, menu.items.size());
		Game.key(-7);
		chat.friends.removeAllElements();
		Game.message("<imshow");
		// With no friends, the same line gives a box of kind 1 and leaves chatMode at 0.
		assertEquals(1, Game.box().kind);
		assertEquals(0, GameScreen.world.chatMode);
	}

	@Test
	public void lookMarksReadAndTheReplysAnswerShowsOnThePage() {
		menu();
		pick(1, 0);
		ChatEntry page = chat.lookEntry;
		assertTrue(GameScreen.world.widgets.contains(page));
		// Looking at k1's messages sets its unread count to 0.
		assertEquals(0, friend("k1").unread);
		Game.key(-6);
		SymbolPicker input = GameScreen.world.input;
		// The picker inserts {:-)}, and "!" is added to the text before it is sent.
		input.commandAction(new Command("\u8868\u60c5", 2, 2), input.textBox);
		input.keyPressed(49);
		Game.type(input.textBox.getString() + "!");
		assertTrue(Game.sent("im k1 say {:-)}!"));
		assertTrue(Game.until(() -> page.body.endsWith("\u6536\u5230\uff1a{:-)}!")));
		Game.key(-7);
		assertFalse(GameScreen.world.widgets.contains(page));
		assertTrue(GameScreen.world.widgets.contains(chat.currentEntry));
	}

	@Test
	public void deleteOneKeepsItOnBackAndDeleteAllAsksFirst() {
		menu();
		// Choice 5 on the second friend asks first; answering 1 keeps both friends, and answering
		// 0 then removes k2.
		pick(2, 5);
		pick(1, 1);
		assertEquals(2, chat.friends.size());
		pick(2, 5);
		pick(1, 0);
		assertEquals(null, friend("k2"));
		Game.key(-7);
		Game.message("<imshow");
		// Choice 4 deletes every friend only once -6 confirms.
		pick(1, 4);
		Game.key(-6);
		assertEquals(0, chat.friends.size());
	}

	@Test
	public void infoPhotoAndFriendGoToTheServerAndTheFriendListIsCached() {
		String[] actions = { "info", "photo", "fnd" };
		Game.key(-7);
		for (int i = 0; i < actions.length; i++) {
			Game.message("<imshow");
			// Choices 1 to 3 map to info, photo and fnd in the imAcc line, and each answer box of
			// kind 0 is closed with -5.
			pick(1, i + 1);
			assertTrue(Game.sent("imAcc k1 " + actions[i]));
			assertTrue(Game.until(() -> Game.box() != null && Game.box().kind == 0));
			Game.key(-5);
		}
		Game.message("<imshow");
		pick(0, -1);
		assertTrue(Game.sent("cache xy_flist"));
		assertTrue(Game.until(() -> Game.box() != null && Game.box().items.size() == 2));
		Game.key(-7);
		// The list is fetched only once, so a second open is served from the cache and sends
		// nothing.
		Game.server.received.removeAllElements();
		Game.message("<imshow");
		pick(0, -1);
		assertEquals(2, Game.box().items.size());
		assertEquals(0, Game.server.received.size());
	}
}
