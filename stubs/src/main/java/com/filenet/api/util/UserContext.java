/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.util;

import com.filenet.api.core.Connection;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.security.auth.Subject;

/** Each thread keeps a stack of subjects; the engine stand-in checks the top one's credentials. */
public class UserContext {
	private static final ThreadLocal<UserContext> current = ThreadLocal.withInitial(UserContext::new);
	private final Deque<Subject> subjects = new ArrayDeque<Subject>();

	public static Subject createSubject(Connection connection, String user, String password, String stanza) {
		Subject subject = new Subject();
		subject.getPrivateCredentials().add(new String[] { user, password });
		return subject;
	}

	public static UserContext get() {
		return current.get();
	}

	public void pushSubject(Subject subject) {
		subjects.push(subject);
	}

	public Subject popSubject() {
		return subjects.poll();
	}

	/** The user name and password of the subject in force, or null when none was pushed. */
	public String[] credentials() {
		Subject s = subjects.peek();
		return s == null ? null : s.getPrivateCredentials(String[].class).iterator().next();
	}
}
