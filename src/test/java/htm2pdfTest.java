/*
 * Runs the htm2pdf program as a separate process on a temporary folder of Windows-1251 HTML report
 * pages, then checks the PDF it writes, the text it prints to standard error, and the mail that
 * GreenMail receives. Each test builds its input with reports(), passes command-line arguments
 * through run(), and asserts on the resulting files or messages. JUnit starts GreenMail before
 * each test and stops it after, so the server is already listening when the program sends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class htm2pdfTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// On the host and port of mail.properties, with its login.
	private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);

	@Before
	public void startMailServer() {
		greenMail.start();
		// This address is also the From address that the mail test expects.
		greenMail.setUser("reports@localhost", "secret");
	}

	@After
	public void stopMailServer() {
		greenMail.stop();
	}

	@Test
	public void rendersReportPagesInOrder() throws Exception {
		File in = reports();
		File out = tmp.newFolder("out");
		run(in, out);

		PdfReader pdf = new PdfReader(new File(out, "report.pdf").getPath());
		PdfTextExtractor text = new PdfTextExtractor(pdf);
		// Only four of the six pages written by reports() appear: the two index pages first, then
		// the two result pages. The output and notes pages are left out, as checked below.
		assertEquals(4, pdf.getNumberOfPages());
		assertTrue(text.getTextFromPage(1).contains("Overview"));
		assertTrue(text.getTextFromPage(2).contains("Contents"));
		// Pages 3 and 4 are joined, so the test does not fix the order of the two result pages.
		String results = text.getTextFromPage(3) + text.getTextFromPage(4);
		assertTrue(results.contains("Alpha") && results.contains("Beta"));
		assertFalse(results.contains("Console") || results.contains("Draft"));
		// The page was written in windows-1251, so this match under UTF-8 shows that the program
		// rewrites the source page in place as UTF-8.
		assertEquals("<html><body><p>Alpha проверка</p></body></html>",
				new String(Files.readAllBytes(new File(in, "html/login_results.html").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void refusesFewerThanTwoArguments() throws Exception {
		File in = reports();
		// Only the input folder is given, which is one argument.
		assertTrue(run(in).contains("Invalid arguments amount."));
		// Searches the whole temporary root, so no PDF may appear anywhere.
		assertFalse(Files.walk(tmp.getRoot().toPath()).anyMatch(path -> path.endsWith("report.pdf")));
	}

	@Test
	public void mailsReportWithImagesAndTimeStats() throws Exception {
		File images = tmp.newFolder("images");
		for (String name : new String[] {"one.jpg", "two.jpg", "notes.txt"}) {
			Files.write(new File(images, name).toPath(), name.getBytes());
		}
		File xls = tmp.newFile("times.xls");
		File in = reports();
		File out = tmp.newFolder("out");
		// The program takes "Nightly" as the title that appears in the mail body. Each plain
		// address is a recipient, the timeStats= argument adds the xls file as an attachment, and
		// the last argument becomes the subject.
		run(in, out, images, "mail.properties", "Nightly",
				"qa@localhost", "dev@localhost", "timeStats=" + xls, "Nightly run");

		// One copy a recipient.
		assertEquals(2, greenMail.getReceivedMessages().length);
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			assertEquals("[qa@localhost, dev@localhost]", Arrays.toString(message.getAllRecipients()));
			assertEquals("reports@localhost", message.getFrom()[0].toString());
			assertEquals("Nightly run", message.getSubject());
			MimeMultipart body = (MimeMultipart) message.getContent();
			String html = (String) body.getBodyPart(0).getContent();
			assertTrue(html.contains("Test results: Nightly") && html.contains("Mail summary"));
			// Each of the two jpg files gets a numbered content id. notes.txt is neither embedded
			// nor attached.
			assertTrue(html.contains("cid:image1") && html.contains("cid:image2"));

			List<String> files = new ArrayList<>();
			List<String> ids = new ArrayList<>();
			// Starts at 1 because part 0 is the HTML body.
			for (int i = 1; i < body.getCount(); i++) {
				BodyPart part = body.getBodyPart(i);
				files.add(part.getFileName());
				if (part.getHeader("Content-ID") != null) {
					ids.add(part.getHeader("Content-ID")[0]);
				}
			}
			// Both lists are sorted because the test does not fix the order of the parts.
			Collections.sort(files);
			Collections.sort(ids);
			assertEquals(Arrays.asList("one.jpg", "report.pdf", "times.xls", "two.jpg"), files);
			assertEquals(Arrays.asList("<image1>", "<image2>"), ids);
		}

		// Without the image directory the report is still mailed.
		run(in, out, new File(images, "missing"), "mail.properties", "qa@localhost");
		assertEquals(3, greenMail.getReceivedMessages().length);
	}

	@Test
	public void sendsNothingWithoutLoginSettingsOrRecipients() throws Exception {
		File in = reports();
		File out = tmp.newFolder("out");
		File images = tmp.newFolder("images");
		File noLogin = tmp.newFile("nologin.properties");
		Files.write(noLogin.toPath(), "mail.login=\n".getBytes());

		// The File is passed as its path. Its mail.login is present but empty.
		assertTrue(run(in, out, images, noLogin, "qa@localhost").contains("mail.login property is empty"));
		assertTrue(run(in, out, images, "missing.properties", "qa@localhost").contains("Settings file not found!"));
		// Neither "Nightly" nor "Nightly run" is an address, so the program finds no recipients.
		assertTrue(run(in, out, images, "mail.properties", "Nightly", "Nightly run").contains("No recipients entered!"));
		assertArrayEquals(new MimeMessage[0], greenMail.getReceivedMessages());
	}

	// Windows-1251 report pages under <in>/html, and the email.html whose body goes into the mail.
	private File reports() throws IOException {
		// Creates in/html. The method returns in, the folder the program takes as input.
		File html = tmp.newFolder("in", "html");
		String[][] pages = {{"highlevel_index", "Overview"}, {"index", "Contents"}, {"login_results", "Alpha"},
				{"search_results", "Beta"}, {"output", "Console"}, {"notes", "Draft"}};
		for (String[] page : pages) {
			Files.write(new File(html, page[0] + ".html").toPath(),
					("<html><body><p>" + page[1] + " проверка</p></body></html>").getBytes("windows-1251"));
		}
		// Written in the platform default charset, unlike the report pages.
		Files.write(new File(html, "email.html").toPath(), "<html>\n<body>\n<p>Mail summary</p>\n</body>\n</html>".getBytes());
		return html.getParentFile();
	}

	// Runs the program from the command line, in a JVM of its own: its default mail session, which
	// has an authenticator, would refuse GreenMail the session that it asks for without one.
	private static String run(Object... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "htm2pdf"));
		// String.valueOf turns File arguments into their paths.
		Arrays.stream(args).map(String::valueOf).forEach(command::add);
		// Standard output is discarded so that it cannot fill a pipe and stall the program.
		// Standard error is read to its end before waitFor, and the tests expect an exit code of 0
		// even when the program rejects its input.
		Process program = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String printed = new String(program.getErrorStream().readAllBytes());
		assertEquals(0, program.waitFor());
		return printed;
	}
}
