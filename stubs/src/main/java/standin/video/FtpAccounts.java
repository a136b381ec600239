/*
 * Stand-in for the video streaming service: the FTP accounts it hands out, one per upload.
 * Kept in memory; the embedded FTP server asks this class who may log in.
 */
package standin.video;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

class FtpAccounts implements UserManager {

	private final Map<String, User> users = new ConcurrentHashMap<>();

	/** Adds an account that may read and write below its home folder only. */
	void add(String name, String password, String home) {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home);
		user.setEnabled(true);
		user.setMaxIdleTime(300);
		user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0),
				new TransferRatePermission(0, 0)));
		users.put(name, user);
	}

	public User authenticate(Authentication auth) throws AuthenticationFailedException {
		if (auth instanceof UsernamePasswordAuthentication) {
			UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) auth;
			User user = up.getUsername() == null ? null : users.get(up.getUsername());
			if (user != null && user.getPassword().equals(up.getPassword()))
				return user;
		}
		throw new AuthenticationFailedException("Authentication failed");
	}

	public User getUserByName(String name) { return users.get(name); }

	public String[] getAllUserNames() { return users.keySet().toArray(new String[0]); }

	public void delete(String name) { users.remove(name); }

	public void save(User user) { users.put(user.getName(), user); }

	public boolean doesExist(String name) { return users.containsKey(name); }

	public String getAdminName() { return "admin"; }

	/**
	 * Always false here, even for "admin". Apache FtpServer's PropertiesUserManager compares the
	 * name with its configured admin name instead.
	 */
	public boolean isAdmin(String name) { return false; }
}
