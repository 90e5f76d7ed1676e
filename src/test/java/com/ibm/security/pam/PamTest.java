/*
 * Exercises each call of Pam against real Linux-PAM's matrix service, whose users come from the
 * file passdb writes. Each test writes that file, opens an instance through start, and ends it
 * itself. Start loads the prompt answers into _answers. The shared _conversation answers prompts
 * from that queue and records the object given to start. The native library is loaded once, before
 * any test.
 */
package com.ibm.security.pam;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job of Pam against real Linux-PAM, under pam_wrapper with pam_matrix (see pom.xml). */
public class PamTest {

	/** Answers each prompt with the next of _answers. */
	private final Deque<String> _answers = new ArrayDeque<>();

	/**
	 * Set by _conversation to the obj that PAM hands back, so a test can check that start's object
	 * reaches the conversation.
	 */
	private Object _userObject;

	private final PamConversation _conversation = (items, obj) -> {
		_userObject = obj;
		for (PamConvItem item : items) {
			if (item.getStyle() == PamConstants.PAM_PROMPT_ECHO_OFF || item.getStyle() == PamConstants.PAM_PROMPT_ECHO_ON) {
				// Once the queue is empty, poll yields null, so an extra prompt gets a null
				// response rather than an exception.
				item.setString2(_answers.poll());
			}
		}
		return(0);
	};

	@BeforeClass
	public static void init() {
		Pam.init(0, Map.of("libName", "target/libpamjni.so"));
	}

	/** Writes pam_matrix's password file: user:password:service a line. */
	private static void passdb(String lines) throws Exception {
		// The path comes from the PAM_MATRIX_PASSWD environment variable, and each call replaces
		// the whole file.
		Files.writeString(Path.of(System.getenv("PAM_MATRIX_PASSWD")), lines);
	}

	private Pam start(String user, PamConversation conversation, String... answers) throws PamException {
		// Clearing first keeps answers left over from an earlier start away from this instance's
		// prompts.
		_answers.clear();
		_answers.addAll(List.of(answers));
		Pam pam = new Pam();
		pam.start("matrix", user, conversation, "object");
		return(pam);
	}

	private void authenticate(String user, String password) throws PamException {
		Pam pam = start(user, _conversation, password);
		try {
			pam.authenticate(0);
		}
		finally {
			// The finally block ends the instance even when authenticate throws, so a failed login
			// still frees it.
			pam.end(null);
		}
	}

	@Test
	public void authenticate() throws Exception {
		passdb("alice:secret:matrix\n");
		authenticate("alice", "secret");
		PamException e = assertThrows(PamException.class, () -> authenticate("alice", "wrong"));
		assertEquals(7, e.getErrNum());
		assertEquals("Authentication failure", e.getMessage());
	}

	@Test
	public void acctMgmt() throws Exception {
		// Bob's line names another service, so acctMgmt for bob under matrix fails with code 6,
		// the code that getStrError turns into Permission denied.
		passdb("alice:secret:matrix\nbob:secret:other\n");
		Pam pam = start("alice", _conversation);
		pam.acctMgmt(0);
		pam.end(null);
		Pam denied = start("bob", _conversation);
		PamException e = assertThrows(PamException.class, () -> denied.acctMgmt(0));
		assertEquals(6, e.getErrNum());
		denied.end(e);
	}

	@Test
	public void chAuthTok() throws Exception {
		passdb("alice:secret:matrix\n");
		// The three answers feed chAuthTok's prompts in the order they are asked. The later
		// authenticate calls show that the password became new.
		Pam pam = start("alice", _conversation, "secret", "new", "new");
		pam.chAuthTok(0);
		pam.end(null);
		authenticate("alice", "new");
		assertThrows(PamException.class, () -> authenticate("alice", "secret"));
	}

	@Test
	public void session() throws Exception {
		passdb("alice:secret:matrix\n");
		Pam pam = start("alice", _conversation);
		pam.openSession(0);
		pam.closeSession(0);
		pam.end(null);
	}

	@Test
	public void end() throws Exception {
		Pam pam = start("alice", _conversation);
		pam.end(null);
		// Once ended, the instance rejects further calls, and start also rejects a null user.
		assertThrows(IllegalStateException.class, () -> pam.authenticate(0));
		assertThrows(IllegalArgumentException.class, () -> pam.start("matrix", null, _conversation, null));
	}

	@Test
	public void conversation() throws Exception {
		passdb("alice:secret:matrix\n");
		Pam pam = start("alice", _conversation, "secret");
		pam.authenticate(0);
		// getString1 returns the message text that the conversation received, here the password
		// prompt.
		assertEquals("Password: ", pam.getString1());
		assertEquals("object", _userObject);
		pam.end(null);

		// A failed conversation hands PAM no responses, even those that it set.
		Pam failing = start("alice", (items, obj) -> {
			items[0].setString2("secret");
			throw new PamException();
		});
		PamException e = assertThrows(PamException.class, () -> failing.authenticate(0));
		failing.end(e);

		// An unchecked exception thrown in the conversation comes out of authenticate unchanged,
		// with its message.
		Pam throwing = start("alice", (items, obj) -> { throw new IllegalStateException("conv"); });
		assertEquals("conv", assertThrows(IllegalStateException.class, () -> throwing.authenticate(0)).getMessage());
		throwing.end(null);
	}

	@Test
	public void getStrError() {
		assertEquals("Permission denied", new Pam().getStrError(6));
	}
}
