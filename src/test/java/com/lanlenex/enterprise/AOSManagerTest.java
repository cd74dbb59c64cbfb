/*
 * Exercises AOSManager's jobs against the local test server that ServerTest starts. Each job
 * method returns an AOSTask at once, and the listener registered in setUp adds every finished task
 * to completed. finish pumps the main looper through waitFor until the task appears there. Most
 * tests sign in first with login and then read either dataObject or error from the finished task.
 * Failures are checked by error type, and service errors also by their numeric code through
 * serviceError.
 */
package com.lanlenex.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.ralrorel.ralrorel.enterprise.ServerTest;

/**
 * The client library's jobs against the stand-in server, through AOSManager as the app builds it.
 */
public class AOSManagerTest extends ServerTest {

	/**
	 * Built fresh in setUp for every test and cleared in tearDown, so no job state crosses tests.
	 */
	private AOSManager manager;
	/**
	 * Filled only by the listener; finish polls it for membership, so a task counts as done only
	 * after the manager reports it.
	 */
	private final List<AOSTask> completed = new ArrayList<AOSTask>();

	@Before
	public void setUp() {
		manager = new AOSManager(RuntimeEnvironment.getApplication(), 100 * 1024 * 1024);
		// Registered before any job starts, so no completion can be reported with nobody
		// listening.
		manager.setTaskListener(new AOSTaskListener() {
			public void taskCompleted(AOSTask task) {
				completed.add(task);
			}
		});
		// Makes the same call that ServerTest.tearDownApp makes, so each test starts its jobs
		// after that call has been made with true.
		DownloadTask.getHttpClientInstance(true);
	}

	@After
	public void tearDown() {
		// JUnit 4 runs this subclass @After before ServerTest.tearDownApp, so the manager is
		// cleared before the shared app state is reset.
		manager.clearManager();
	}

	/**
	 * Fails through waitFor after 20 seconds if the listener never reports the task; it returns
	 * the same task so a call can be wrapped inline.
	 */
	private AOSTask finish(AOSTask task) {
		waitFor(() -> completed.contains(task));
		return task;
	}

	private void login() {
		// Later jobs in a test run only after this assertion confirms the server accepted the
		// sign-in.
		AOSTask task = finish(manager.Login("user@example.com", "secret"));
		assertNull(task.error());
		assertEquals("Login success", task.dataObject().getMessage());
	}

	/**
	 * Checks the error type first, so a failure of another kind fails here on the type rather than
	 * on reading a service code.
	 */
	private int serviceError(AOSTask task) {
		assertEquals(AOSErrorType.SERVICE_ERROR, task.error().getType());
		return task.error().getServiceError().getCode();
	}

	@Test
	public void signInWithWrongPasswordFails() {
		assertEquals(AOSServiceError.SERVICE_ERROR_LOGIN_ERROR, serviceError(finish(manager.Login("user@example.com", "wrong"))));
	}

	@Test
	public void expiredSubscriptionIsRefused() {
		assertEquals(AOSServiceError.SERVICE_ERROR_SUBSCRIPTION_HAS_EXPIRED, serviceError(finish(manager.Login("expired@example.com", "secret"))));
	}

	@Test
	public void withoutSignInTheServiceSaysNotLoggedIn() {
		// No login() call precedes this job, and the code is compared as the plain number 2 rather
		// than through an AOSServiceError constant.
		assertEquals(2, serviceError(finish(manager.AccountData())));
	}

	@Test
	public void accountDataAndBoxes() {
		login();
		// dataObject is untyped, so each test casts it to the class that its job produces.
		AOSAccount account = (AOSAccount) finish(manager.AccountData()).dataObject();
		assertEquals("Main", account.getSubAccounts().get(0).getName());

		AOSStorage storage = (AOSStorage) finish(manager.BoxList("Main", true)).dataObject();
		// 10737418240 is 10 × 1024³, the Size the server data gives for this account.
		assertEquals(10737418240L, storage.Size);
		// Free space must lie strictly between 0 and Size, so an empty or full box fails.
		assertTrue(storage.FreeSpace > 0 && storage.FreeSpace < storage.Size);
		assertNotNull(storage.getValidTillDate());
		List<String> kinds = new ArrayList<String>();
		for (AOSBox box : storage.Boxes)
			kinds.add(box.getKind());
		assertTrue(kinds.contains("disk") && kinds.contains("backup") && kinds.contains("filesystem"));
	}

	@Test
	public void folderListingPages() {
		login();
		// Rows are 1-based. With 60 rows in /Many/ and a page of 50, the first call returns rows
		// 1–50 and still has unloaded rows. The call from row 51 returns the remaining 10,
		// starting with file-51.txt.
		AOSFolder first = (AOSFolder) finish(manager.FolderList("Main", "box-personal", "/Many/", "", true, 1, 50)).dataObject();
		assertEquals(50, first.subitems.size());
		assertEquals(60, first.getTotalRows());
		assertTrue(first.hasUnloadedRows());
		AOSFolder second = (AOSFolder) finish(manager.FolderList("Main", "box-personal", "/Many/", "", false, 51, 50)).dataObject();
		assertEquals(10, second.subitems.size());
		assertEquals("file-51.txt", second.subitems.get(0).getName());
		assertFalse(second.hasUnloadedRows());
	}

	@Test
	public void missingPathAndBox() {
		login();
		// A missing path and a missing box give different service codes, 3 and 5, which are
		// compared as plain numbers.
		assertEquals(3, serviceError(finish(manager.FolderList("Main", "box-personal", "/Nowhere/", "", true, 1, 50))));
		assertEquals(5, serviceError(finish(manager.FolderList("Main", "no-such-box", "/", "", true, 1, 50))));
	}

	@Test
	public void encryptedBoxNeedsItsKey() {
		login();
		// The box's key is passed as the fourth argument. An empty key, a wrong key and the right
		// key produce the missing-key error, the wrong-key error and a listing, in that order.
		AOSTask missing = finish(manager.FolderList("Main", "box-secret", "/", "", true, 1, 50));
		assertEquals(7, serviceError(missing));
		// The missing and the wrong key are told apart here only by the error's description.
		assertEquals("Missed encryption key", missing.error().getServiceError().getDescription());
		AOSTask wrong = finish(manager.FolderList("Main", "box-secret", "/", "wrong", true, 1, 50));
		assertEquals("Wrong encryption key", wrong.error().getServiceError().getDescription());
		AOSFolder root = (AOSFolder) finish(manager.FolderList("Main", "box-secret", "/", "open sesame", true, 1, 50)).dataObject();
		assertEquals("Private", root.subitems.get(0).getName());
	}

	@Test
	public void downloadsANamedVersion() throws Exception {
		login();
		// FileProperties lists the file's versions, and a named one of them is then downloaded.
		AOSRegularFile file = (AOSRegularFile) finish(manager.FileProperties("Main", "box-personal", "/Docs/budget.txt", "")).dataObject();
		assertEquals(2, file.getVersions().size());

		File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "budget.txt");
		// The version argument picks the earlier version, so the content starts with the first
		// draft rather than the final text that PinnedTest reads back. The file is read from
		// task.getDestination(), which is the path the task reports, rather than from dest.
		AOSTask task = finish(manager.DownloadFile("Main", "box-personal", "/Docs/budget.txt", "2013-04-01T08:00:00", dest.getPath(), 0, "", null));
		assertNull(task.error());
		String content = new String(Files.readAllBytes(new File(task.getDestination()).toPath()), StandardCharsets.UTF_8);
		assertTrue(content, content.startsWith("Budget 2013, first draft"));
	}

	@Test
	public void aDownloadThatCannotReachItsDestinationFails() throws Exception {
		login();
		File notAFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not-a-folder");
		// An empty file sits where the destination's folder should be, so the download cannot
		// create its target and the task reports a SYSTEM_ERROR.
		Files.write(notAFolder.toPath(), new byte[0]);
		AOSTask task = finish(manager.DownloadFile("Main", "box-personal", "/Docs/notes.txt", "null", new File(notAFolder, "notes.txt").getPath(), 0, "", null));
		assertEquals(AOSErrorType.SYSTEM_ERROR, task.error().getType());
	}

	@Test
	public void missingFileGivesHttpError() {
		login();
		File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.txt");
		// For a path the server does not have, the task carries the HTTP status, 404, under
		// SERVER_ERROR.
		AOSTask task = finish(manager.DownloadFile("Main", "box-personal", "/Docs/none.txt", "null", dest.getPath(), 0, "", null));
		assertEquals(AOSErrorType.SERVER_ERROR, task.error().getType());
		assertEquals(404, task.error().getHttpError());
	}

	@Test
	public void thumbnailIsScaled() {
		login();
		// Asks for a 96×96 image in "fill" mode; the decoded result must be exactly that size.
		AOSTask task = finish(manager.DownloadImage("Main", "box-personal", "/Pictures/red circle.png", 96, 96, "fill", "null", false, false, ""));
		assertNull(task.error());
		Bitmap bitmap = BitmapFactory.decodeFile(task.getDestination());
		assertEquals(96, bitmap.getWidth());
		assertEquals(96, bitmap.getHeight());
		// Calling getFileFromCache with the very same arguments must return the path the task
		// wrote, so the cache lookup matches on all of them.
		assertEquals(task.getDestination(), manager.getFileFromCache("Main", "box-personal", "/Pictures/red circle.png", 96, 96, "fill", "null", false, false, ""));
	}

	@Test
	public void searchFindsNamesUnderAPath() {
		login();
		// Matches from a subfolder are found too. getPath returns the folder without a trailing
		// slash, so "/Docs" + "/" + "budget.txt" gives the expected entry.
		AOSSearchResult result = (AOSSearchResult) finish(manager.Search("Main", "box-personal", "/Docs/", "budget")).dataObject();
		List<String> names = new ArrayList<String>();
		for (AOSFilesystemObject item : result.subitems)
			names.add(item.getPath() + "/" + item.getName());
		assertTrue(names.toString(), names.contains("/Docs/budget.txt") && names.contains("/Docs/Sub/budget 2013.txt"));
	}

	@Test
	public void updatesListOnlyChangedFiles() {
		login();
		// The JSON lists two files with the versions the client holds. Paths here carry no leading
		// slash, and only budget.txt comes back as changed.
		String json = "{\"folders\":[],\"files\":["
				+ "{\"subAccount\":\"Main\",\"box\":\"box-personal\",\"path\":\"Docs/budget.txt\",\"version\":\"2013-04-01T08:00:00\"},"
				+ "{\"subAccount\":\"Main\",\"box\":\"box-personal\",\"path\":\"Docs/notes.txt\",\"version\":\"2013-05-03T09:15:00\"}]}";
		AOSUpdatesHolder updates = (AOSUpdatesHolder) finish(manager.CheckUpdates(json)).dataObject();
		assertEquals(1, updates.items.size());
		assertEquals("Docs/budget.txt", updates.items.get(0).getPath());
	}

	@Test
	public void noServerIsAConnectionError() {
		// ApiHelper.host is static and shared by every test in the JVM, so it is restored in
		// finally even when the assertion fails.
		String host = ApiHelper.host;
		// The test relies on nothing listening on port 1 of the loopback address, so the sign-in
		// fails to connect.
		ApiHelper.host = "http://127.0.0.1:1";
		try {
			assertEquals(AOSErrorType.CONNECTION_ERROR, finish(manager.Login("user@example.com", "secret")).error().getType());
		} finally {
			ApiHelper.host = host;
		}
	}
}
