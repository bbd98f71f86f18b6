/*
 * Builds one PDF from two fixed HTML pages plus every page in the html folder whose path contains
 * "results", then can mail it. main runs convert on each page before giving it to the
 * ITextRenderer, so the renderer reads the re-encoded UTF-8 text. The first page opens the PDF
 * with createPDF, later pages are appended with writeNextDocument, and finishPDF closes it.
 * sendEmail reads mail settings from a properties file named in args and builds a related
 * multipart message, into which addHighLevelReportToHtml splices the body of email.html.
 */
import com.lowagie.text.DocumentException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.ParserConfigurationException;

import org.xhtmlrenderer.pdf.ITextRenderer;

class htm2pdf 
{ 
	/**
	 * Used only to print the run time when sendEmail starts.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	 
	private static void convert(File input) throws IOException
	{
		// Re-encode the file from windows-1251 to UTF-8
		FileInputStream fis = new FileInputStream(input);
		InputStreamReader isr = new InputStreamReader(fis, "ANSI-1251");
		Reader in = new BufferedReader(isr);
		 
		// The temporary copy sits beside the input with "t" appended, so html/index.html is
		// written to html/index.htmlt.
		FileOutputStream fos = new FileOutputStream(new File(input.toString() + "t"));
		System.out.print(fos.toString());
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		Writer out = new BufferedWriter(osw);
		 
		int ch; 
		// read returns -1 at end of stream, so characters are copied one at a time until then.
		while ((ch = in.read()) > -1) 
		{
			out.write(ch);
		}
		// Closing the writer flushes its buffer, which has to happen before the rename so the
		// renamed file holds all the text.
		out.close();
		in.close();
		
		// Delete input file and create with same name to output 
		// The original is deleted first so the temporary copy can be renamed to its name.
		input.delete();
		File converted = new File(input.toString() + "t");
		converted.renameTo(input);
	}
	
	/**
	 * args[0] is a base directory that contains an html folder and args[1] is the output directory
	 * for report.pdf; any further arguments are used only by sendEmail.
	 */
	public static void main( String[] args ) throws ParserConfigurationException, IOException, DocumentException 
	{
		// With fewer than two arguments it stops before any file is read or created.
		if(args ==null || args.length < 2) {
			System.err.println("Invalid arguments amount.\nAt least 2 args needed for input and output dir.");
			return;
		}
		
		// Where html files are placed
		File dirHTML = new File(args[0] + File.separatorChar + "html" + File.separatorChar);
		String outputPDF = args[1] + File.separatorChar + "report.pdf";
		File [] list = dirHTML.listFiles();
		OutputStream os = new FileOutputStream(new File(outputPDF));		
		
		ITextRenderer renderer = new ITextRenderer(10,6);
		
		// Work with the first file and then with others in loop for example
		// Adding first html page
		System.out.println(dirHTML.toString() + File.separatorChar + "highlevel_index.html");
		convert(new File(dirHTML.toString() + File.separatorChar + "highlevel_index.html"));
		renderer.setDocument(new File(dirHTML.toString() + File.separatorChar + "highlevel_index.html"));
		renderer.layout();
		// Passing false keeps the PDF open so later pages can be appended; it is closed only by
		// finishPDF below.
		renderer.createPDF(os, false);
		
		// Add second html page
		System.out.println(dirHTML.toString() + File.separatorChar + "index.html");
		convert(new File(dirHTML.toString() + File.separatorChar + "index.html"));
		renderer.setDocument(new File(dirHTML.toString() + File.separatorChar + "index.html"));
		renderer.layout();
		renderer.writeNextDocument();
		
		// Adding rest of html result pages
		for(int i=0; i<=list.length-1; i++)
		{
			// Check if file includes needed keyword, not a good way also need to exclude output.html
			if ((list[i].toString().indexOf("results") != -1) && (!list[i].getAbsolutePath().contains("output.html"))) 
			{
				System.out.println(list[i]);
				convert(list[i]);
				renderer.setDocument(list[i]);
				renderer.layout();
		        renderer.writeNextDocument();
			}
		}
		
		renderer.finishPDF();
		System.out.println("TestNG PDF generated");
		// The stream is closed only after finishPDF has written the end of the document.
		os.close();
		sendEmail(outputPDF, args);
	}
	
	/**
	 * Argument layout: args[2] image folder, args[3] properties file, optional args[4] heading,
	 * recipients anywhere as values with "@", and the last two may hold a subject and a
	 * "timeStats=" file. With exactly three arguments, args[3] raises
	 * ArrayIndexOutOfBoundsException, which is reported as a missing settings file.
	 */
	private static void sendEmail(String outputPDF, String [] args) {
		
		// Logging exec. date
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		System.out.println( sdf.format(cal.getTime()) );
		
		if(args.length > 2) {	
			try {
				String imagePath = args[2];
				final Properties emailProperties = new Properties();
				FileInputStream settings = new FileInputStream(args[3]);
				emailProperties.load(settings);
				settings.close();
				final String login = emailProperties.getProperty("mail.login");
				final String pass = emailProperties.getProperty("mail.password");
	
				if(login==null || login.equals("")) {
					System.err.println("Login @ mail.login property is empty\nExiting...");
					return;
				}
				
				Authenticator auth = new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(login, pass);
					}
				};
		
				// The same properties that hold the login also configure the mail session, so the
				// transport settings must be in that file too.
				Session session = Session.getDefaultInstance(emailProperties, auth); 
				
				MimeMessage msg = new MimeMessage(session); 
				msg.setFrom(new InternetAddress(login));
				
				String text;
				String infoText = args[args.length-1];
				// The last argument becomes the subject unless it is an address or a timeStats
				// entry; an args list ending in "qa@host" gives the subject "Test suite has been
				// executed".
				if(infoText.contains("@") || infoText.startsWith("timeStats=")) {
					text = "Test suite has been executed";
				} else {
					text = infoText;
				}
				
				msg.setSubject(text); 
	
				// Finding emails
				for (int i = 0; i<=args.length-1; i++) {
					if(args[i].contains("@")) {
						msg.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(args[i]));	
					}
				}
				
				// This only prints a warning; building and sending the message go on.
				if(msg.getAllRecipients() == null) {
						System.err.println("No recipients entered!");
				}
	
				// The "related" subtype lets the HTML part show the images through their
				// Content-ID references.
				MimeMultipart multipart = new MimeMultipart("related");
				
				//Attachments
				File dirJPG = new File(imagePath + File.separatorChar);
				File [] images = dirJPG.listFiles(new FilenameFilter() {
					  @Override
					  public boolean accept(File dir, String name) {
					    return name.endsWith(".jpg");
					  }
					});
				// A missing image directory sends the mail without images.
				if(images == null) {
					images = new File[0];
				}
				
				BodyPart messageBodyPart = new MimeBodyPart();
				
				// args[4] becomes a smaller heading only when it exists and is not an address.
				String htmlText = args.length > 4 && !args[4].contains("@") ?
						"<H3>Test results: " + args[4] + "</H3>" :
						"<H1>Test results</H1>";
				
				// Both image loops walk the same array from 1, so two JPGs give cid:image1 and
				// cid:image2 here and Content-IDs <image1> and <image2> below.
				int imageIndex = 1;
				for(File image : images) {
					htmlText += "<img src=\"cid:image"+ (imageIndex++) +"\"><br>";
			      }
				
				//html парчето
				htmlText = addHighLevelReportToHtml(args[0], htmlText);
				
				messageBodyPart.setContent(htmlText, "text/html");
				multipart.addBodyPart(messageBodyPart);
				
				imageIndex = 1;
				for(File image : images) {
					messageBodyPart = new MimeBodyPart();
					DataSource fds = new FileDataSource(image);
					messageBodyPart.setDataHandler(new DataHandler(fds));
					messageBodyPart.setHeader("Content-ID", "<image" + (imageIndex++) + ">");
					messageBodyPart.setFileName(fds.getName());
					multipart.addBodyPart(messageBodyPart);
			      }
					
				// Attach body part
		        MimeBodyPart attachFilePart = new MimeBodyPart();
		        FileDataSource pdfSource = new FileDataSource(outputPDF);
		        attachFilePart.setDataHandler(new DataHandler(pdfSource));
		        attachFilePart.setFileName(pdfSource.getName());
		        multipart.addBodyPart(attachFilePart);
	
		        // Attach body part with XLS file report
				String XLSFilePath = args[args.length - 2];
				
				if(XLSFilePath.startsWith("timeStats=")) {
					text = infoText;
					attachFilePart = new MimeBodyPart();
					FileDataSource xlsDataSource = new FileDataSource(XLSFilePath.replace("timeStats=",""));
					attachFilePart.setDataHandler(new DataHandler(xlsDataSource));
					attachFilePart.setFileName(xlsDataSource.getName());
			        multipart.addBodyPart(attachFilePart);	
				}
				
				msg.setContent(multipart);
				
				Transport.send(msg);
				System.out.println("Everything is great, bro!"); 
				System.out.println("Mail sent");
			}catch (AddressException e) {
				e.printStackTrace();
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				System.err.println("Settings file not found!");
			} catch (IOException e) {
				System.err.println("Settings file reading error!");
			} catch (ArrayIndexOutOfBoundsException e) {
				System.err.println("Settings file not found!");
			}
		}	
	}
		
     /**
      * Reads html/email.html under the given directory, joins its lines, and appends the content
      * of its body element wrapped in a div. On an IOException it returns the message with the
      * opening div already added.
      */
     private static String addHighLevelReportToHtml(String inputFilesDir, String message){		   		  
    	try {	       		
    		message+="<div>";
    		
    		Reader highLevelHtmlReader = new FileReader(inputFilesDir + File.separatorChar + "html" + File.separatorChar + "email.html");
    			
    		String htmlFileContent = "";
    		String htmlLine;
    		BufferedReader htmlBufferedReader = new BufferedReader(highLevelHtmlReader);
    		// readLine drops line terminators, so the file becomes one long line before the
    		// pattern is applied.
    		while ((htmlLine = htmlBufferedReader.readLine()) != null) {
    			htmlFileContent += htmlLine;
    		}
    		htmlBufferedReader.close();
    		// The pattern is case-sensitive and the greedy group runs to the last </body>; "<body
    		// id=x><p>a</p></body>" yields "<p>a</p>".
    		Pattern pattern = Pattern.compile("<body.*?>(.*)</body>");
    		    		   
    		Matcher matcher = pattern.matcher(htmlFileContent.replace("\n", ""));
    		// If email.html has no body element, nothing of it is added.
    		if(matcher.find()) {
    			message+=matcher.group(1);
    		}
    		message+="</div>";
    		
    	} catch (IOException e) {
		        System.out.println("Adding High level reporter to message body failed!");
		   }   		   
    	return message;
    }	
}
