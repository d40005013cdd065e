/*
 * Feeds server lines to the running program through Game.message and presses keys through
 * Game.key. It then checks the boxes, menus and text input that result, and the commands they
 * queue. setUp restarts the program and answers the rules box with key -6, so each test starts
 * with no box open. The link is left unstarted, so answers stay in GameScreen.commands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** Boxes and menus, text input, and the wait for an answer. */
public class BoxesTest {
	@Before
	public void setUp() {
		Game.start();
		Game.restart();
		// After restart, key -6 answers the rules box, as Game.cover does.
		Game.key(-6);
		// a link that is not started: queued commands stay in GameScreen.commands
		GameScreen.netModule = new ServerLink();
	}

	@Test
	public void menuItemAndChoiceMakeTheAnswer() {
		Game.message("<menu(x:~pick )(c:[ a]A|[ b]\u001b3B)(sel:1)(g:X)>Title|[k1]{:-)}one\u0018z|[k2]two");
		ChatEntry menu = Game.box();
		// sel:1 makes the second item current when the menu opens.
		assertEquals(GameScreen.widgetStack.peek(), menu.source);
		assertEquals(1, menu.cursor);
		Game.key(-2);
		assertEquals(0, menu.cursor);
		Game.key(-5);
		Game.key(-2);
		Game.key(-5);
		assertEquals("pick k1 b", GameScreen.commands.lastElement());
		assertTrue(GameScreen.widgetStack.empty());
		assertNull(Game.box());
	}

	@Test
	public void aLowerBoxReplacesEveryHigherOne() {
		Game.message("<pmg(g:X)>high");
		Game.message("<pmg(g:B)>low");
		assertEquals("low", Game.box().body);
		// The newest box is also the one on top of widgetStack.
		assertEquals(Game.box().source, GameScreen.widgetStack.peek());
	}

	@Test
	public void itemWithoutMarkAnswersAtOnceAndBackOnlyCloses() {
		Game.message("<menu(x:~pick )(c:[ a]A)>T|[k1]one|[k2]two");
		// k2 has no mark, so -5 sends "pick k2" at once.
		Game.key(-2);
		Game.key(-5);
		assertEquals("pick k2", GameScreen.commands.lastElement());
		Game.message("<menu(x:~pick )>T|[k1]one");
		Game.key(-7);
		assertNull(Game.box());
		// Key -7 closes the second menu and adds nothing, so only the first answer is queued.
		assertEquals(1, GameScreen.commands.size());
	}

	@Test
	public void boxLaysOutTitleIconsAndBreaksAndAnswersWithSoftKeys() {
		Game.message("<pmg(x:~r)(c:[1]Y|[0]N)>{chat}Head\u001d\u001b3one{:-)}\u001atwo");
		ChatEntry box = Game.box();
		assertEquals(16 + GameScreen.font.stringWidth("Head"), box.title.width);
		assertEquals(2, box.text.lines);
		assertEquals(GameScreen.font.stringWidth("one") + 16, box.text.width);
		Game.key(-7);
		// Key -7 picks the second choice, [0], so the answer is the prefix "r" followed by "0".
		assertEquals("r0", GameScreen.commands.lastElement());
	}

	@Test
	public void emptyAnswerOnlyClosesAndTheNextBoxWaits() {
		Game.message("<pmg(c:[]OK|)>first");
		Game.message("<pmg>second");
		assertEquals("first", Game.box().body);
		// The empty key [] closes the box without sending anything, and only then does the queued
		// second box appear.
		Game.key(-5);
		assertEquals("second", Game.box().body);
		Game.key(-5);
		assertNull(Game.box());
		assertEquals(0, GameScreen.commands.size());
		assertEquals(0, GameScreen.messages.size());
	}

	@Test
	public void inputSendsPrefixAndTextAndPickerInsertsAName() {
		Game.message("<input(@)(10)(x:~say )>Title\u001dhi");
		SymbolPicker input = GameScreen.world.input;
		assertEquals("Title", input.title);
		assertEquals(10, input.textBox.getMaxSize());
		// The command of type 2 opens the symbol picker over the text box.
		input.commandAction(new Command("\u8868\u60c5", 2, 2), input.textBox);
		assertEquals(input, GameScreen.currentDisplayable);
		// Key code 49 is the "1" key, which inserts "{:-)}" and closes the picker, so the
		// following 50 changes nothing.
		input.keyPressed(49);
		assertEquals("hi{:-)}", input.textBox.getString());
		input.keyPressed(50);
		assertEquals("hi{:-)}", input.textBox.getString());
		// The type 4 (OK) command sends the prefix "say " with the text and gives the display back
		// to GameScreen.
		input.commandAction(new Command("\u786e\u5b9a", 4, 1), input.textBox);
		assertEquals("say hi{:-)}", GameScreen.commands.lastElement());
		assertEquals(GameScreen.instance, GameScreen.currentDisplayable);
	}

	@Test
	public void keysWaitForTheAnswerAndABoxEndsTheWait() {
		GameScreen.queueMessage("~ask");
		assertTrue(GameScreen.connectProgress > 0);
		Game.key(-2);
		// While the answer is awaited the key is held back, so the LoginScreen cursor stays at 0.
		assertEquals(0, ((LoginScreen) GameScreen.widget).cursor);
		Game.message("<pmg>answer");
		assertEquals(-1, GameScreen.connectProgress);
	}
}
