/*
 * Each test starts a DialogManager with ElizaLineProc as the default line processor and talks to
 * it as a LocalUser over loopback. The admin bind ID is "nosuch", which is not configured.
 * tearDown shuts the manager down and waits up to five seconds for it to end.
 */
package org.torvitro.bot2.commlib.eliza;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.torvitro.bot2.core.DialogManager;
import org.torvitro.bot2.core.LocalUser;

/**
 * ElizaLineProc as the program loads it, with conf/ElizaConf.xml and conf/ElizaScript.
 */
public class ElizaLineProcTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DialogManager dm;
	private LocalUser alice;

	@Before
	public void setUp() throws Exception {
		dm = new DialogManager(LocalUser.config(tmp.getRoot().getPath(), 300, ElizaLineProc.class.getName(), "nosuch"));
		alice = new LocalUser("alice");
	}

	@After
	public void tearDown() throws Exception {
		dm.shutdown();
		dm.join(5000);
	}

	@Test
	public void answersFromTheScript() throws Exception {
		assertEquals("Do you often think of your brother?", alice.ask("I remember my brother"));
		// The same line twice gets two different answers, so the default replies are served in
		// turn.
		assertEquals("Please go on.", alice.ask("The weather is odd"));
		assertEquals("I see. Tell me more.", alice.ask("The weather is odd"));
		// "#!" is expected to try the admin line processor, which fails because the admin ID
		// "nosuch" is not bound.
		assertEquals("Failed to load admin line proc! Check configuration.", alice.ask("#!"));
	}

	@Test
	public void warningsGetThreeEscalatingAnswers() throws Exception {
		alice.ask("hello");
		// The first warning only changes the answer. The second and third also send alice a
		// warning notice: first anonymous, then signed with the port's login "bot2".
		assertEquals("Now that wasn't very nice. :(", alice.ask("/warn"));
		assertEquals("Cut that out!", alice.ask("/warn"));
		assertEquals("*** You were warned anonymously ***", alice.read());
		assertEquals("HEY!", alice.ask("/warn"));
		assertEquals("*** You were warned by bot2 ***", alice.read());
	}
}
