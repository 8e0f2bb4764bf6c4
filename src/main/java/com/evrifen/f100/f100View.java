/*
 * Builds and runs the main window of a frequency-program editor: a text pane for the program, an
 * HTML pane showing a page tied to the loaded file, and Status, Log and DB Hits tabs below them.
 * Menu items and toolbar buttons are bound by name to the @Action methods. These load, append,
 * check and save program text, and hand work on by writing command numbers into dt.cmd, sometimes
 * after passing data through dt.setProg or dt.setFiles. A 225 ms Swing timer reads dt fields and
 * writes the status pane according to curstate, and it also issues timed-out stops and repeat
 * reruns. Settings and up to ten recent paths are read from a Properties file under the user's
 * home folder and written back after loads and saves.
 */
package com.evrifen.f100;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.EventObject;
import java.util.Properties;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskMonitor;

/**
 * The application's main frame.
 */
public class f100View extends FrameView {
      /**
       * Current program path. It starts as the relative name untitled.frq, and only setFile
       * changes it, so the title and the "file" property change stay in step with it.
       */
      private File file = new File("untitled.frq");
      /**
       * The save action is bound to this through enabledProperty, so Save is enabled while it is
       * true. setModified is its sole writer, so every change fires an event.
       */
      private boolean modified = false;
      /**
       * Static, so every instance shares one reference. The constructor sets it and setdt replaces
       * it.
       */
      private static devThread dt;
	  DeviceInfoBlock devInfo;
	  /**
	   * Polls dt every 225 ms. It is started at the end of the constructor and again by setdt.
	   */
	  private final javax.swing.Timer statusTimer;
	  /**
	   * The timer switches on these values. deviceInfo and runAction move curstate out of idle,
	   * and only the timer moves it back.
	   */
	  private static final int STATE_IDLE=0;
	  private static final int STATE_DEVINFO=1;
	  private static final int STATE_RUN=3;
	  private int curstate=STATE_IDLE;
	  /**
	   * Ten recent paths, with slot 0 the newest. A null slot is unused. The constructor stops
	   * filling at the first missing entry, so the used slots form a prefix.
	   */
	  private final String path[];
	  private final Properties properties;
	  private final String propFilePath;
	  private final JMenu openRecentMenu;
	  /**
	   * Ten menu items created once and reused. pushPath changes their texts, and each text also
	   * serves as the action command that openRecentAction loads.
	   */
	  private JMenuItem openRecentMenuItem[];
	  private String TRDefaultHTML = "Disclaimer.html";
	  /**
	   * Page name resolved under the html folder of frequenciesDirectory. It is reset for each
	   * loaded file and falls back to TRDefaultHTML when nothing is found.
	   */
	  private String TRHTML = "Disclaimer.html";
	  private byte buttonFontSize;
	  private byte menuFontSize;
	  /**
	   * Point size for the editor and the status pane. Each path that sets new text applies it
	   * again with deriveFont.
	   */
	  private float editFontSize;
      int repeat;		//number of runs; negative while repeat is off
      int repeatCnt;		//how many loops left
      boolean       stopRepeat; //repeating stopped (time expired or stop pressed)
      /**
       * Seconds since the epoch when runAction last started a run. The timer measures the repeat
       * time limit from it.
       */
      long          repeatStartTime;
      /**
       * Limit in seconds, compared with whole seconds elapsed. The default of 28800 is eight
       * hours.
       */
      long          maxRepeatTime;

	  /**
	   * One action shared by all recent-path menu items and popup entries. It reads the path from
	   * the event's action command.
	   */
	  openRecentAction openRecent;
	
    public f100View(SingleFrameApplication app, devThread indt) {
        super(app);
		// Runs before any AppConstants field is read further down, such as dbFile and
		// frequenciesDirectory.
		AppConstants.initialize();
        
		// Set before any code below writes dt.cmd.
		dt=indt;
		path = new String [10];
		openRecentMenu =new JMenu();
		openRecentMenu.setName("openRecentMenu");
		openRecentMenu.setText("Open Recent");
		openRecentMenuItem=new JMenuItem[10];
		openRecent = new openRecentAction();
		
		// Each item takes the shared action, which leaves its action command unset. A click
		// therefore reports the item's text, the path, as the command.
		for (int j=0; j<10; j++) {
			 openRecentMenuItem[j]=new JMenuItem();
			 openRecentMenuItem[j].setName("openPath" + String.valueOf(j));
			 openRecentMenuItem[j].setAction(openRecent); 
			 path[j]=null;
	    }
		// Gives the frame its title now. Later loads and saves make the same call.
		setFile(new File("untitled.frq"));
		String lastfile=null;

		//initialize location of app data
		(new File(System.getProperty("user.home") + "/.f100")).mkdirs();

		// If the config file cannot be read, the font sizes keep the defaults set above, repeat
		// and maxRepeatTime take their defaults, and lastfile stays null.
		properties = new Properties();	
		// The load below and saveProperties both use this path, so settings written by one session
		// are read by the next.
		propFilePath=System.getProperty("user.home") + "/.f100/f100.cfg";
		buttonFontSize=16;
		menuFontSize=14;
		editFontSize=16f;
		
	    	
	    	try   (InputStream inputStream=new FileInputStream(propFilePath)) { 
             properties.load(inputStream); 
			 // Values are cast to byte, so a stored 200 wraps to -56, which the check below turns
			 // back into 16.
			 buttonFontSize=(byte)Integer.parseInt(properties.getProperty("buttonfontsize", "16"));
			 menuFontSize=(byte)Integer.parseInt(properties.getProperty("menufontsize", "14"));
			 editFontSize= Integer.parseInt(properties.getProperty("editfontsize", "16"));
			 // Lower bounds: a button or menu size under 5 falls back to its default, and an edit
			 // size under 10 becomes 10.
			 if (buttonFontSize < 5) buttonFontSize=16;
			 if (menuFontSize < 5) menuFontSize =14;
			 if (editFontSize < 10f) editFontSize=10;
			 System.err.println(String.valueOf(editFontSize));
			 openRecentMenu.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
			 // Reads path0, path1 and so on, stopping at the first missing or empty key. Slots
			 // after it stay null, and only the slots read join the menu.
			 for (int k=0;k<10;k++) {
			 	path[k]=properties.getProperty("path" + String.valueOf(k));
				if (path[k]==null || path[k].length() < 1) break;
				openRecentMenuItem[k].setText(path[k]);
				openRecentMenuItem[k].setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
				openRecentMenu.add(openRecentMenuItem[k]);
			 }
			 // The file to reopen. It is loaded further down, once the components exist.
			 lastfile=properties.getProperty("lastfile");
         }catch(IOException e) {        
	    	System.out.println(e.getMessage());
        }    
             // A stored repeat of 3 becomes -3 below, so repeating starts off and repeatAction
             // flips it to 3. Without a config file the defaults apply.
             repeat=Integer.parseInt(properties.getProperty("repeat", "3"));
             // Compared by the timer against whole seconds since repeatStartTime.
             maxRepeatTime=Integer.parseInt(properties.getProperty("repeattime", "28800"));
			 repeat=-1*repeat;
			 repeatCnt=0;
			 stopRepeat=false;
	
		// Must come before the code below, which uses textArea, htmlArea, logText and the status
		// widgets that this call creates.
		initComponents();

		if (lastfile != null && lastfile.length() > 0) {
        			// Loads asynchronously. When succeeded runs, it fills the editor and chooses
        			// the HTML page, which is why the default page below is shown only when there
        			// is no last file.
        			Task task=new LoadFileTask(new File(lastfile));
					task.execute();
		}

        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // Both timers are created here from resource values because their fields are final.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        // Fires once per start; each message event restarts the count instead of adding another
        // tick.
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // Loads the keys busyIcons[0] through busyIcons[14], one per array slot.
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Wraps the index from 14 back to 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // Follows tasks of the application context. "started" shows an indeterminate bar,
        // "progress" switches it to a fixed value, and "done" hides it and resets it to 0.
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    if (!busyIconTimer.isRunning()) {
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // The task's progress, a percentage from 0 to 100.
                    int value = (Integer)(evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
					progressBar.setValue(value);
                }
            }
        });
        
        // listening for editor changes to set modified flag
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            // setText fires these events too. The load paths therefore call setModified(false)
            // after setting the text, because clearing the flag first would be undone.
            public void changedUpdate(DocumentEvent e) {setModified(true);}
            public void insertUpdate(DocumentEvent e) {setModified(true);}
            public void removeUpdate(DocumentEvent e) {setModified(true);}
        });
		textArea.addMouseListener(new ContextMenuMouseListener());
		// deriveFont with a float changes only the size and keeps the face and style.
		textArea.setFont(textArea.getFont().deriveFont(editFontSize));
		getApplication().addExitListener(new ConfirmExit()); 
		// One branch offers the download and the other sends the load command, so the two never
		// both write dt.cmd.
		if (!AppConstants.dbFile.toFile().exists()) {
			int n = JOptionPane.showConfirmDialog( null, 
					    "EvriFen data files are not installed \n" +
						"Do you want to download them now?   \n" +
						"Make sure you are connected to the Internet "
			            , "Download EvriFen Data",
					 JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// On Cancel neither command is sent, so no frequency file is loaded.
			if (JOptionPane.OK_OPTION == n) {
			   dt.cmd=11;	//update frequencies
			}
		}
		else dt.cmd=13;		//load frequency file in memory

		// Runs only when no file is remembered; otherwise LoadFileTask picks the page once its
		// file has loaded.
		if (lastfile == null || lastfile.length() < 1) {
	    	try {
	    	    URL url = new URL("file:" + AppConstants.frequenciesDirectory.resolve("html").resolve(TRDefaultHTML));
                System.out.println("reading html file:" + url);
				// setBase makes relative links and images in the page resolve against the page's
				// own folder.
				HTMLDocument d = (HTMLDocument) htmlArea.getDocument();
				d.setBase(url);
				htmlArea.setPage(url);
			    }
			catch (Exception e) {
				System.out.println("error reading html file");
			}
		}

		// Restores the Log pane from the file that logThis rewrites. A missing or unreadable file
		// leaves the pane empty.
		try {
			String content= new String(Files.readAllBytes(
				Paths.get(System.getProperty("user.home") + "/.f100/f100.log")));
			logText.setText(content);
		} catch (Exception e) {}

		// Swing timers fire on the event dispatch thread, the same thread that runs the action
		// methods, so curstate and the repeat fields are read and written on one thread.
		statusTimer=new javax.swing.Timer(225, new  java.awt.event.ActionListener() {
       				 public void actionPerformed(ActionEvent e) {
						switch (curstate) {
							case STATE_IDLE:
								// When idle, the timer shows largeMsg whenever it is non-empty and
								// otherwise leaves the pane as it is.
								if (dt.stat1Block.largeMsg.length()!=0) {
									statusTextArea.setText(dt.stat1Block.largeMsg);
									statusTextArea.setFont(statusTextArea.getFont().deriveFont(editFontSize));
								}
								break;
							case STATE_DEVINFO:
	      		       					// A result of 1 is consumed by setting it back to 0, so
	      		       					// each reply is shown once before curstate returns to
	      		       					// idle.
	      		       					if (dt.result==1) {      //result is ready
	      		    					    	dt.result=0;
	      		    					    	devInfo=dt.devInfo; 
	      		    					    	String devName;
	      		    					    	// features codes 0 to 6 pick a model name, and any
	      		    					    	// other code gives Unknown.
	      		    					    	if (devInfo.features==0) devName="F165";
	      		    					    	else if (devInfo.features==1) devName="F125";
	      		    					    	else if (devInfo.features==2) devName="F110";
	      		    					    	else if (devInfo.features==4) devName="F170";
	      		    					    	else if (devInfo.features==5) devName="F112";
	      		    					    	else if (devInfo.features==6) devName="F101";
	      		    					    	else if (devInfo.features==3) devName="F000";
	      		    					    	else devName="Unknown";

	      		    					    	// Error, flash, magic, serial and CRC values print
	      		    					    	// in hex. Serial and CRC keep only their low 16
	      		    					    	// bits, so 0x12345 prints as 2345.
	      		    					    	String st="\nModel:        " + devName + "\n" +
	      								        "Firmware Ver: " + String.valueOf(devInfo.f100SWVer) +"\n" +
	      								        "BIOS Ver:     " + String.valueOf(devInfo.bootCodeVer) + "\n" +
	      								        "Last error:   " + Integer.toHexString(devInfo.globalError) +"\n" +
	                                                "Flash errors: " + Integer.toHexString(devInfo.flashErrors) + "\n" +
	      								        "USB errors:   " + String.valueOf(devInfo.commErrors) +"\n" +
	      								        "Magic number: " + Integer.toHexString(devInfo.magic) + "\n" +
	      								        "Serial:       " + Integer.toHexString(devInfo.deviceSerial & 0xffff) +"\n" +
	      								        "Firmware CRC: " + Integer.toHexString(devInfo.bootCRC & 0xffff) + "\n" +
	      								        "Firmware size:" + String.valueOf(devInfo.bootSize) +"\n" +
	      								        "Num files:    " + String.valueOf(devInfo.numFiles) +"\n" +
	      								        "Free pages:   " + String.valueOf(devInfo.freePages) + "\n";
	      		    					    	// A pending largeMsg keeps the pane, and the info is
	      		    					    	// not shown, although the state still returns to
	      		    					    	// idle.
	      		    					    	if (dt.stat1Block.largeMsg.length()==0) statusTextArea.setText (st);
	      		    					    	statusTextArea.setFont(statusTextArea.getFont().deriveFont(editFontSize));
	      		    					    	curstate=STATE_IDLE;
	      		    					}
								 break;
							case STATE_RUN:
	      		       					// Starts as two newlines; the later test for a length
	      		       					// above 2 tells whether any tag was appended.
	      		       					String miscInfo="\n\n";

								// The run counts as ended only when dt.running is false, no
								// command is pending and no reruns are left. Then the toggles are
								// released and a beep sounds; otherwise the Run toggle is held
								// down.
								if (!dt.running & dt.cmd==0 & repeatCnt==0) {
      		    		 		        	curstate=STATE_IDLE;
	      		    			   		runButton.setSelected(false);
									        pauseButton.setSelected(false);
									        holdButton.setSelected(false);
	      		    			   		Toolkit.getDefaultToolkit().beep();
								}
	      		    			   else runButton.setSelected(true);
							
								// Applies only with repeat on. Once the seconds since
								// repeatStartTime pass maxRepeatTime, a stop is sent once and
								// reruns end. With the default of 28800 this happens on the first
								// tick after eight hours.
								if (repeat > 0 && !stopRepeat && System.currentTimeMillis()/1000 - repeatStartTime > maxRepeatTime) {
									dt.cmd=3;	//stop program
									stopRepeat=true;
									repeatCnt=0;
								}
			
								// Issues a rerun after each finished run. With repeat 3, runAction
								// sets repeatCnt to 2, giving two reruns and three runs in all.
								// The end check above runs first, and the pending command keeps it
								// from ending the state on the next tick.
								if (!dt.running & dt.cmd==0 && repeatCnt > 0 && !stopRepeat) {
									dt.cmd=2;	//rerun program
									repeatCnt--;
								}	
								
	      		       					String errorMsg="";
	      		    					// Bit 2 of status produces this message, which at the end
	      		    					// replaces the whole status text.
	      		    					if ((dt.stat1Block.status & 2) == 2) errorMsg=String.format("\n\nSyntax error line %d :\n   %s   ...", 
															    	dt.stat1Block.linePtr, dt.stat1Block.msg);
								     
								     	// Bits 8, 4 and 0x10 each add a tag, so hold plus pause
								     	// gives "\n\n| Hold  | Paused  " before the closing bar.
								     	if ((dt.stat1Block.status & 8)==8) miscInfo=miscInfo + "| Hold  ";
	      		    					if ((dt.stat1Block.status & 4)== 4) miscInfo=miscInfo + "| Paused  ";
	      		    	   	   			if ((dt.stat1Block.status & 0x10)== 0x10) miscInfo=miscInfo + "| Prog paused  ";
			
	      		    					// When GRSDetect is set, trDBHits replaces whatever the DB
	      		    					// Hits tab held.
	      		    					if (dt.stat1Block.GRSDetect)  {
									    	    miscInfo=miscInfo + "| GRS hit  ";
	      		    					    	DBHitsTextArea.setText(dt.stat1Block.trDBHits);
									   	}
									   	// Drops the tags when the end check above has just
									   	// switched the state to idle.
									   	if (curstate==STATE_IDLE) miscInfo="\n\n";
									   	if (miscInfo.length() > 2) miscInfo=miscInfo + "|";
	      		    	   	   			// Fixed-width columns: the channel name is padded to 5
	      		    	   	   			// characters and the frequency to 16. Channel A at 1000
	      		    	   	   			// with duty 50 reads A, four spaces, 1000, twelve spaces,
	      		    	   	   			// then 50.
	      		    	   	   			String statstring="Chan Frequency(HZ)   Duty(%)\n----------------------------------------------------------\n" +
	      		    					   	String.format("%-5s%-16s%s\n", "A", dt.stat1Block.chanAFreq, dt.stat1Block.chanADuty) +
       											String.format("%-5s%-16s%s\n", "B", dt.stat1Block.chanBFreq, dt.stat1Block.chanBDuty);
									statstring=statstring + "\n";
									String timestring;

								
									// The value is cast to int first; ConvertSecondToHHMMSSString
									// shows how values past a day wrap.
									timestring=ConvertSecondToHHMMSSString((int)dt.stat1Block.totalTime);
									statstring=statstring + String.format("Total time: %s\n", timestring);
	      		    	   	   			// An integer split used only for the console line: 3725
	      		    	   	   			// seconds gives 1 hour, 2 minutes and 5 seconds.
	      		    	   	   			long hours=dt.stat1Block.remainTime/3600;
									long minutes=(dt.stat1Block.remainTime - hours*3600)/60;
									long seconds=dt.stat1Block.remainTime - hours*3600 - minutes*60;
									System.out.println("h: " + hours + ", m: " + minutes + ", seconds: " + seconds + " = " + timestring);
									timestring=ConvertSecondToHHMMSSString((int)dt.stat1Block.remainTime);
								
									statstring=statstring + String.format("Remaining time: %s         Running line: %d\n", 
											timestring, dt.stat1Block.linePtr);
							
									statstring=statstring + miscInfo;
									// A syntax error message replaces the table and the tags
									// entirely.
									if (errorMsg.length() > 0) statstring=errorMsg;
	      		    			    statusTextArea.setText(statstring);
	      		    	   		    statusTextArea.setFont(statusTextArea.getFont().deriveFont(editFontSize));

							}
			
					  }
					});
		// Counts rows back from the caret, each step jumping to the row start and one character
		// before it. A caret at 0 gives 1, and a caret in the second row takes two steps and gives
		// 2. getRowStart works on displayed rows, so a wrapped line counts as several. An
		// exception ends the count at the rows reached so far.
		textArea.addCaretListener(new CaretListener() {
					    public void caretUpdate(CaretEvent e) {
						int linenum = 1;
						int columnnum = 1;
						
						int pos= e.getDot();
						JTextComponent editor = (JTextComponent)e.getSource();
						int rn = ((pos == 0) ? 1 : 0);
						try {
							for (int offs=pos; offs > 0;) {
								offs = Utilities.getRowStart(editor, offs) - 1;
								rn++;
							}
						} catch (Exception te) {;}
						statusMessageLabel.setText("Line number: " + String.valueOf(rn) 
							+ "                ");
						}
					    });
		// Selects the Status tab. Polling begins only after every widget and listener above is in
		// place.
		bottomTabbedPane.setSelectedIndex(0);
		statusTimer.start();
    }

	/**
	 * Adds the seconds to midnight, so 3725 gives "01:02:05". A whole minute drops the seconds
	 * field, so 3600 gives "01:00", and 90000 seconds (25 hours) wraps to "01:00". Negative values
	 * wrap backwards.
	 */
	private String ConvertSecondToHHMMSSString(int nSecondTime)
	{
	return LocalTime.MIN.plusSeconds(nSecondTime).toString();
	}	
	
	private static final Logger logger = Logger.getLogger(f100View.class.getName());

	/**
	 * Starts the frame at the usable screen area. It then applies the stored position and size
	 * when all four keys exist and parse; a non-numeric value keeps the screen-sized bounds.
	 */
	public void initFrame() {
		getFrame().setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		Rectangle maxBounds=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		getFrame().setBounds(maxBounds);
		String xposs=properties.getProperty("xpos");
		String yposs=properties.getProperty("ypos");
		String widths=properties.getProperty("width");
		String heights=properties.getProperty("height");
		if (xposs != null && yposs != null && widths != null & heights != null) {
			try {
				int  xpos =Integer.parseInt(xposs);
				int  ypos =Integer.parseInt(yposs);
				int width= Integer.parseInt(widths);
				int height= Integer.parseInt(heights);
				getFrame().setBounds(xpos, ypos, width, height);
			} catch (NumberFormatException en) {;}
		}

		// The icon is looked up on the class path, relative to the class loader root.
		try {                
			Image i = ImageIO.read(this.getClass().getClassLoader().getResource
			("com/evrifen/f100/resources/f100tr.png"));
			getFrame().setIconImage(i);
        	} catch (IOException ex) {
	    	System.out.println(ex.getMessage());
       }

	}

	/**
	 * Lets the owner supply another dt after construction. Because dt is static, every view sees
	 * the new one.
	 */
	public void setdt(devThread indt) {
		dt=indt;
		statusTimer.start();
	}
	
    public File getFile() {
        return file;
    }

    /**
     * The title shows the file name without its folder, followed by the Application.id resource.
     */
    private void setFile(File file) {
        File oldValue = this.file;
        this.file = file;
        String appId = getResourceMap().getString("Application.id");
        this.getFrame().setTitle(file.getName() + " - "+ appId);
        firePropertyChange("file", oldValue, this.file);
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * The "modified" change event is what enables and disables the save action.
     */
    private void setModified(boolean modified) {
        boolean oldValue = this.modified;
        this.modified = modified;
        firePropertyChange("modified", oldValue, this.modified);
    }	

	/**
	 * Rewrites the whole file with every key held, including the font sizes and bounds read at
	 * start. A write failure is ignored and the values in memory stay.
	 */
	void saveProperties() {
		try (OutputStream outputStream= new FileOutputStream(propFilePath)) {
        properties.store(outputStream,null);
		} catch (IOException ex) {;}
	}

	/**
	 * Shifts each filled slot down by one, working from the bottom up, which drops slot 9; then it
	 * puts the new path in slot 0. For example, a and b followed by nulls, pushed with c, become
	 * c, a, b. Callers skip the push when the path already sits in slot 0, so a path held in a
	 * lower slot gets a second entry.
	 */
	void pushPath(String newPath) {

		int j;
		for (j=9;j>0;j--) {
			if (path[j-1]==null) continue;
			path[j]=path[j-1];
			properties.put("path" + String.valueOf(j), path[j]);
			openRecentMenuItem[j].setText(path[j]);
		}
		path[0]=newPath;
		openRecentMenuItem[0].setText(path[0]);
		properties.put("path0", newPath);
		
		//rebuild menu
		openRecentMenu.removeAll();
		// The menu is emptied and rebuilt so its order follows the array after the shift.
		for (j=0;j<10;j++) {
			if (path[j] == null) continue;
			openRecentMenu.add(openRecentMenuItem[j]);
		}
	}

	@Action
	public void newFile() {
        setFile(new File("untitled.frq"));
        textArea.setText(null);
        // Reset after clearing the text, since clearing fires document events that set the flag.
        setModified(false);
	}	
	
	/**
	 * Choosing one file returns a load task, which the framework runs because the action returns a
	 * Task. Choosing several builds a combined program in the editor and returns null, so no task
	 * runs.
	 */
	@Action
    public Task openHomeAction() {
			//start browsing in the data directory

		  JFileChooser fcl=createFileChooser("openFileChooser", AppConstants.frequenciesDirectory.toString());
		  fcl.setMultiSelectionEnabled(true);
		  
		  // The dialog takes 90% of the frame in each direction, so a 1000 by 800 frame gives 900
		  // by 720.
		  Dimension size = this.getFrame().getBounds().getSize();
  		  double width = size.getWidth()*.9;
  		  double height = size.getHeight()*.9;
  		  fcl.setPreferredSize(new Dimension((int)width,(int)height));
		  FindAccessory fa=new FindAccessory(fcl);
		  fcl.setAccessory(fa);
		  fa.updateFindDirectory();
		  int option = fcl.showOpenDialog(getFrame());
		  
		  Task task = null;
		  if (javax.swing.JFileChooser.APPROVE_OPTION == option) {
				if (fcl.getSelectedFiles().length==1) {
				    task = new LoadFileTask(fcl.getSelectedFile());
					// The recent list and config are updated at selection time, before the load
					// task runs, so a file that then fails to load is still listed.
					if (!fcl.getSelectedFile().getAbsolutePath().equals(path[0])) {
				    		pushPath(fcl.getSelectedFile().getAbsolutePath());
					    	saveProperties();
				    	}
				}
				else if (fcl.getSelectedFiles().length > 1) {
					  // The combined text is marked untitled, so Save writes untitled.frq rather
					  // than any of the source files.
					  setFile(new File("untitled.frq"));
					  textArea.setText(null);
					  String newProg="";
					  setModified(true);
		       				File[] files;
		       				files = fcl.getSelectedFiles();
		       				for (int i = 0; i < files.length; i++) {
							  String shortName=files[i].getName();
							  // Each file is read whole into memory. A file that cannot be read is
							  // named in a message and left out. Bytes are decoded with the
							  // platform default charset.
							  byte[] fileData=new byte[(int)files[i].length()];
									  
							  try (DataInputStream dis=new DataInputStream(new FileInputStream(files[i]))) {
			    						dis.readFully(fileData);}
							  catch (Exception e) {
				    					JOptionPane.showMessageDialog(getFrame(), "Could not open file:" + files[i].getAbsolutePath(), "Error opening file", JOptionPane.ERROR_MESSAGE);
				    					continue;
			    				  }
							// Each part gets a marker line with the bare file name, such as "#
							// File a.frq starts here ----", followed by a blank line.
							newProg=newProg + "# File " + shortName + " starts here ----\n\n";
							newProg=newProg + new String(fileData) + "\n\n";
							}
			    			textArea.setText(newProg);
			  				textArea.setFont(textArea.getFont().deriveFont(editFontSize));
						
				}
		  }
		  return task;
	}
	
	/**
	 * Applies a loaded file to the view. The framework calls succeeded or failed on the event
	 * dispatch thread once the read ends, so both touch the widgets directly.
	 */
	private class LoadFileTask extends f100App.LoadTextFileTask {
	
		LoadFileTask(File infile) {
	 
            super(f100View.this.getApplication(), infile);	    
        }
		
		@Override 
		protected void succeeded(String fileContents) {
			String fullPath=getFile().getAbsolutePath();
			f100View.this.setFile(getFile());
			// Turns CRLF into LF, so "a\r\nb" becomes "a\nb". The checks in runAction split lines
			// on \n alone.
			fileContents = fileContents.replaceAll("\\r\\n", "\n");
			textArea.setText(fileContents);
			textArea.setFont(textArea.getFont().deriveFont(editFontSize));
			// Moves the caret to the top. The modified flag is cleared after setText, because
			// setText itself set it.
			textArea.setCaretPosition(0);
			setModified(false);
			// Recorded here so the next start reopens this file.
			properties.put("lastfile",getFile().getAbsolutePath());
			saveProperties();

    		//try to open linked html file
			fullPath = fullPath.substring(0, fullPath.lastIndexOf('.')) + ".trl";
		    try (InputStream inputStream=new FileInputStream(fullPath)) {
              Properties prop=new Properties();
              prop.load(inputStream);
			  TRHTML = prop.getProperty("html");
			 } catch (Exception e) {TRHTML=null;}
			
			//or possibly candidate.. e.g. Frequency.frq -> Frequency.html
		int count = AppConstants.frequenciesDirectory.toAbsolutePath().toString().length();
        // With frequenciesDirectory at /d/freq, /d/freq/Sub/Prog.frq gives Sub/Prog.frq, and
        // replacing the last three characters gives Sub/Prog.html; a program outside it has no
        // candidate. An existing candidate page overrides any page named in the .trl file.
        String programPath = getFile().toPath().toAbsolutePath().startsWith(AppConstants.frequenciesDirectory)
                ? getFile().toPath().toAbsolutePath().toString().substring(count + 1) : "";
        String htmlCandidateFile = programPath.replaceFirst(".{3}$", "html");
        // An empty programPath has no match, so the candidate resolves to htmlDirectory itself.
        // That is not a regular file, so TRHTML is kept.
        Path resolved = AppConstants.htmlDirectory.resolve(htmlCandidateFile);
        
        if (resolved.toFile().isFile())
            TRHTML= htmlCandidateFile;
            
		// A null or empty name falls back to the default page.
		if (TRHTML==null) TRHTML=TRDefaultHTML;
        else if (TRHTML.length() < 1) TRHTML=TRDefaultHTML;
		try {
			    // The page is loaded from the html folder under frequenciesDirectory. A failure
			    // leaves the previous page and prints a line.
			    URL url = AppConstants.frequenciesDirectory.resolve("html").resolve(TRHTML).toUri().toURL();
				HTMLDocument d = (HTMLDocument) htmlArea.getDocument();
				d.setBase(url);
				htmlArea.setPage(url);
		        }
		    	catch (Exception e) {
			    	System.out.println("error reading html file");
			    }
		};

		@Override
		protected void failed(Throwable e) {
			// Names the path that failed; the view's file and text are left as they were.
			JOptionPane.showMessageDialog(getFrame(),
								"Could not open file:" + getFile().getAbsolutePath(),
						"Error opening file",
						JOptionPane.ERROR_MESSAGE);
		};
	
    }
   
    /**
     * Saves to the current file. For a new or combined program, that is untitled.frq relative to
     * the working directory.
     */
    @Action(enabledProperty="modified")
    public Task save() {
        return new SaveFileTask(getFile());
    }
	
	@Action
    public Task saveAs() {
	
			// Starts in the most recent path, or in the chooser's default folder when the list is
			// empty.
			JFileChooser fc=createFileChooser("saveAsFileChooser", path[0]);
               
			Dimension size = this.getFrame().getBounds().getSize();
  			double width = size.getWidth()*.9;
  			double height = size.getHeight()*.9;
  			fc.setPreferredSize(new Dimension((int)width,(int)height));

			int option = fc.showSaveDialog(getFrame());
			Task task=null;
		    if (javax.swing.JFileChooser.APPROVE_OPTION == option) {
				File f = fc.getSelectedFile();
				// The .frq suffix is added only if the file name has no dot: /home/a.b/prog
				// becomes /home/a.b/prog.frq, prog.txt is kept as is.
				if (!f.getName().contains(".") && !f.getAbsolutePath().endsWith(".frq")) {
					f=new File(f.getAbsolutePath() + ".frq");
				}
				// Cancel returns null, and nothing is written.
				task=new SaveFileTask(f);
		    }
			
		    return task;
	}
	
	/**
	 * Writes the editor text captured when the task is created, so edits made during the save are
	 * not part of the file. On success it adopts the file, clears modified and records the path.
	 */
	private class SaveFileTask extends f100App.SaveTextFileTask {

        SaveFileTask(File file) {
            super(f100View.this.getApplication(), file, textArea.getText());
        }

        @Override protected void succeeded(Void ignore) {
			f100View.this.setFile(getFile());
			setModified(false);
			// The same slot-0 test as in openHomeAction keeps repeated saves of one file from
			// filling the list.
			if (!f100View.this.file.getAbsolutePath().equals(path[0])) {
				pushPath(f100View.this.file.getAbsolutePath());
				saveProperties();
			}
            // A second config write, this time carrying lastfile.
            properties.put("lastfile",getFile().getAbsolutePath());
			saveProperties();
        }
	
	@Override
		protected void failed(Throwable e) {
			JOptionPane.showMessageDialog(getFrame(),
								"Could not save file",
								"Error saving file",
								JOptionPane.ERROR_MESSAGE);
		};
    }

    /**
     * Blocked while curstate is run; after confirmation it sends command 10.
     */
    @Action
    public void delAutoRun() {
		if (curstate == STATE_RUN) {
	    	JOptionPane.showMessageDialog(null, "Stop program first!  ", "Program is running", JOptionPane.ERROR_MESSAGE);
	    	return;
		}
		int n = JOptionPane.showConfirmDialog( null, 
			    "This will delete the autorun file on your generator. \n" +
			    "Confirm you want to do this.    "
	            , "Delete auto run",
			 JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (JOptionPane.OK_OPTION != n) return;
		dt.cmd=10;
    }	
	
	/**
	 * Refused while running. After the warning the user picks one or more files, which setFiles
	 * hands over before command 6 is written. The log records the count and the first name.
	 */
	@Action
    public void copy2FGen() {
	   if (curstate == STATE_RUN) {
	    	JOptionPane.showMessageDialog(null, "Stop program first!  ", "Program is running", JOptionPane.ERROR_MESSAGE);
	    	return;
	   }
	   String message="This will copy program file(s) to your generator.     \n"+
	                  "\nCAUTION: DO NOT INTERRUPT THIS PROCESS UNTIL IT IS DONE.         \n" +
	                  "\nAn interruption could corrupt the program files on your generator.     " +
	                  "\nMake sure you have tested the files first and they are error free. "+
		              "    \n" + "\nAre you sure you want to do this?\n\n";
		   int n = JOptionPane.showConfirmDialog( null, 
	              message, "Attention!", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		   if (JOptionPane.OK_OPTION != n) return;

	   JFileChooser fcm=createFileChooser("openFileChooser", path[0]);
	   fcm.setMultiSelectionEnabled(true);
	   int option = fcm.showOpenDialog(getFrame());
       if (javax.swing.JFileChooser.APPROVE_OPTION == option) {
	   		// An approved dialog with nothing picked sends nothing.
	   		if (fcm.getSelectedFiles().length < 1) return;
		   
       			dt.setFiles(fcm.getSelectedFiles());
       			dt.cmd=6;
								 
				logThis("Copy to FGen: copied " + String.valueOf(fcm.getSelectedFiles().length) + " file(s). First file is " +
							fcm.getSelectedFile().getName());
    }
	   
    }
	
	/**
	 * Sends command 1 and leaves the timer to wait for dt.result to reach 1 before showing the
	 * reply.
	 */
	@Action
    public void deviceInfo() {
		dt.cmd=1;
		curstate=STATE_DEVINFO;
	}

	/**
	 * Checks the editor text before sending it. It refuses while running, returns silently on
	 * empty text, asks for confirmation when the path names the module shown in the dialog, and
	 * rejects any duty too high for its frequency in a bulb program. Only text that passes all
	 * checks reaches dt.setProg and the run command.
	 */
	@Action
	public void runAction() {
	    
	    if (curstate == STATE_RUN) {
		   // Keeps the toggle pressed, since the click that led here has just released it.
		   runButton.setSelected(true);
	       JOptionPane.showMessageDialog(null, "Already running   \n" +
	    		                                "\nStop program first!  ", "Already running", JOptionPane.ERROR_MESSAGE);
	       return;
	    }
		// An empty editor starts nothing and shows no message.
		if (textArea.getText().length() < 1) return;

	    String programText = textArea.getText();
            // Ask for confirmation before running an Ion Pro Wave program.
	    
		if (!isBulbProgram() && file.getAbsolutePath().contains("Ion Pro")) {
		    // Shown only for files that are not bulb programs and whose path also contains the
		    // module name; the test is case-sensitive.
		    Object[] options = {"Continue", "Cancel"};

		    // Throw up a popup warning the user.
		    int n=JOptionPane.showOptionDialog(getFrame(), "The program you have selected to run is an Ion Pro Wave program.\n" +
					    "\nRunning this program through a bulb, and/or on the BULB switch\n" +
						    "can cause serious damage to your EvriFen products.\n" +
						    "\nPlease verify you have an Ion Pro Wave module plugged in,\n" +
						    "and that your EvriFen Generator is set to BATH before\n" +
						    "running this program.",
				    "Confirm Ion Pro Wave Connected",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.QUESTION_MESSAGE,null, options,options[0]);

		    // Continue is option index 0, which equals YES_OPTION. Cancel gives 1 and closing the
		    // dialog gives -1, and both return.
		    if(n != JOptionPane.YES_OPTION) return;
		}
		    
	    // Check to see if any of the commands need to be limited because they can cause damage. 
	    int currentDutyCycle = 0;
	    boolean frequencyOutOfRange = false;
                        
            // Lines are split on \n only; text using other line endings is not checked here
            // and is left to the generator.
            
            int lineNum = 0;
	    // currentDutyCycle holds the last duty above the line being read and starts at 0, so
	    // frequencies before any duty line count as duty 0. lineNum counts from 1 for the
	    // messages.
	    for(String rawLine : programText.split("\n"))
            {
                // increment the line number
                lineNum++;
                
                // Convert the string to lowercase so we can check what the line says regardless of case.
                String line = rawLine.trim().toLowerCase();
                
                // If this line begins with duty, it's a duty command, so store this duty cycle.
                if(line.startsWith("duty"))
                {
                    // Cut off a trailing comment before reading the value.
                    int commentStart = line.indexOf("#");
                    if (commentStart < 0)
                    {
                        commentStart = line.length();
                    }
                    String uncommentedBody = line.substring(0, commentStart);
                    // Example: "duty 12.7 # note" becomes 12; the fraction is dropped before
                    // comparing.
                    // A value that is missing or not a plain number stops the run, as a duty
                    // that cannot be checked.
                    int dutyCycle;
                    try
                    {
                        dutyCycle = (int)Double.parseDouble(uncommentedBody.replaceAll("duty","").trim());
                    }
                    catch (NumberFormatException e)
                    {
                        JOptionPane.showMessageDialog(this.getFrame(), "The duty on line " + lineNum + " is missing or not a number.",
                                "Duty Not Readable", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    currentDutyCycle = dutyCycle;
                    
                }
                
                // Also, we need to check frequencies.
                double frequency = 0;
                try
                {
                    // A line counts as a frequency only if, trimmed, it parses whole as a number.
                    // "1000" does; "1000 # note" and "duty 5" do not, so they leave frequency at 0
                    // and are not checked.
                    frequency = Double.parseDouble(line);
                }
                catch (NumberFormatException e)
                {
                    
                }
                if(frequency > 0 )
                {
		    // Frequency bands set the highest duty allowed in a bulb program. For example, 150
		    // falls under 200, where the limit is 15, so duty 20 stops the run and duty 15 passes.
		    // Frequencies above 12000 have no limit here, and programs that are not bulb programs
		    // skip the table.
		    if(isBulbProgram())
		    {	
			if(frequency < 11)
				frequencyOutOfRange |= currentDutyCycle > 1;
			else if(frequency < 40)
				frequencyOutOfRange |= currentDutyCycle > 5;
			else if(frequency < 100)
				frequencyOutOfRange |= currentDutyCycle > 10;
			else if(frequency < 200)
				frequencyOutOfRange |= currentDutyCycle > 15;
			else if(frequency < 300)
				frequencyOutOfRange |= currentDutyCycle > 20;
			else if(frequency < 500)
				frequencyOutOfRange |= currentDutyCycle > 25;
			else if(frequency < 5000)
				frequencyOutOfRange |= currentDutyCycle > 45;
			else if(frequency < 6000)
				frequencyOutOfRange |= currentDutyCycle > 35;
			else if(frequency < 8000)
				frequencyOutOfRange |= currentDutyCycle > 25;
			else if(frequency < 11000)
				frequencyOutOfRange |= currentDutyCycle > 30;
			else if(frequency <= 12000)
				frequencyOutOfRange |= currentDutyCycle > 25;
		    }
                    // The first offending line ends the check with a message naming it, and
                    // nothing is sent.
                    if(frequencyOutOfRange)
                    {
                        JOptionPane.showMessageDialog(this.getFrame(), "The program you have selected has a duty that has"+
                                " exceeded our software threshold.\nRunning this program can cause damage to your EvriFen products.\n" +
                                "\nFrequency value " + frequency + " on line " + lineNum + " has a duty cycle of " + currentDutyCycle +
                                " which is too high.", "Frequency Out Of Range",JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }
	    
	   // The program is handed over first, then the counters and state are set, and the run
	   // command is written last.
	   dt.setProg(programText);
	   DBHitsTextArea.setText("");

	   bottomTabbedPane.setSelectedIndex(0);

	   // Repeat off, held as a negative number, gives no reruns; repeat 3 gives two reruns after
	   // this first run.
	   if (repeat > 0 ) repeatCnt=repeat-1;
	   else repeatCnt=0;
	   
	   curstate=STATE_RUN;
	   stopRepeat=false;
	   dt.cmd=2;
	   // Taken after the command, so the time limit counts from the start request.
	   repeatStartTime=System.currentTimeMillis()/1000;
	   logThis("Running " + file.getName());
    }
    
    /** Returns true if the current program is designed to be ran through a bulb.
     * A program counts as one unless its path names an Ion Pro Wave, TrueSilver
     * or TrueFocus program; without a file it is treated as a bulb program.
     */
    private boolean isBulbProgram()
    {
	String path=file.getAbsolutePath();
	// Each contains test matches the exact case.
	return file == null || (!path.contains("Ion Pro Wave") && !path.contains("TrueSilver") && !path.contains("TrueFocus"));
    }
	
	@Action
	public void stopAction() {
	    // Clearing the count and setting stopRepeat keep the timer from issuing a rerun. The timer
	    // returns to idle once dt is not running and no command is pending.
	    dt.cmd=3; //stop
	    stopRepeat=true;
	    repeatCnt=0;
 	}
	
	/**
	 * The popup gets items of its own, since a Swing component has only one parent and the shared
	 * ones stay in openRecentMenu. Only slots that hold a path are listed.
	 */
	@Action
	public void recentButtonAction() {
	    JPopupMenu menu = new JPopupMenu("Menu");
	    menu.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
	    for (int j=0;j<10;j++) { 
			if (path[j] == null) continue;
			JMenuItem item = menu.add(path[j]);
			item.setFont(menu.getFont());
			item.addActionListener(openRecent);
		}
	    // Opens under the button, with its top edge at the button's height.
	    menu.show( openToolBarButton, 0, openToolBarButton.getHeight());
    }
	
	@Action
	public void skipAction() {
	// Acts only while a run is shown; otherwise the click does nothing.
	if (curstate != STATE_RUN) return;
           dt.cmd=4;
	}

    	@Action
    	public void searchAction() {
	}
	
	/**
	 * Turns the stored hits into a new program in the editor. A record whose AFreq does not begin
	 * with the character 0 gives a backfreq b line, a duty line and the A frequency. One that
	 * does, such as "0" or "0.5", gives a program b block with channel A at 0.0 and 50, then the B
	 * duty and frequency. Example: A 728 at duty 50 with B 10 at duty 20 gives "backfreq b 10 20",
	 * "duty 50", "728".
	 */
	@Action
	public void GRSHitsAction() {
	    if (curstate == STATE_RUN) {
	    	JOptionPane.showMessageDialog(null, "Stop program first!  ", "Program is running", JOptionPane.ERROR_MESSAGE);
	    	return;
	    }
	
	    if (dt.fDB.DB.isEmpty()) {
	    	JOptionPane.showMessageDialog(null, "No GRS Hits!  ", "No GRS Hits", JOptionPane.INFORMATION_MESSAGE);
	    	return;
	    }
	
	    String hits="";
	
	    for (freqDB.freqDBRecord dbr: dt.fDB.DB) {
			if (!dbr.AFreq.startsWith("0"))  {
				hits=hits + "backfreq b " + dbr.BFreq + " " + dbr.BDuty + "\n";
				hits=hits + "duty " + dbr.ADuty + "\n" + dbr.AFreq + "\n\n";
			}
    		else {
                                    hits=hits + "program b\n" + "backfreq a 0.0 50\n"+ "duty " + dbr.BDuty + "\n" + dbr.BFreq + "\n\n";
                                 }
		}
	
		// Marked untitled and modified, so Save goes to untitled.frq and exiting asks for
		// confirmation.
		setFile(new File("untitled.frq"));
		textArea.setText(hits);
		textArea.setFont(textArea.getFont().deriveFont(editFontSize));
		setModified(true);
	}

	/**
	 * Refused while running; otherwise it shows the Status tab, sends command 11 and logs it.
	 */
	@Action
	public void updateFreqAction() {
	    if (curstate == STATE_RUN) {
	    	JOptionPane.showMessageDialog(null, "Stop program first!  ", "Program is running", JOptionPane.ERROR_MESSAGE);
	    	return;
	    }
		bottomTabbedPane.setSelectedIndex(0);
		dt.cmd=11;
		logThis("Updated frequencies");
	}

	/**
	 * Flips the sign: -3 becomes 3 with two reruns left and the toggle pressed, and pressing again
	 * gives -3 and no reruns. Turning it on mid-run resets the count to repeat - 1 from that
	 * moment. A stored 0 stays 0, so repeat cannot turn on.
	 */
	@Action
	public void repeatAction() {

	repeat=repeat*-1;
	if (repeat > 0) {
		repeatButton.setSelected(true);
		repeatCnt=repeat-1;
		}
	else {
		repeatCnt=0;
		repeatButton.setSelected(false);
		}
}
	/**
	 * Appends the chosen files, even a single one, to the current text and always returns null.
	 * Cancel leaves the text and file untouched.
	 */
	@Action
	public Task openAppendAction() {
		//start browsing in the data directory

		JFileChooser fcl=createFileChooser("appendFileChooser", AppConstants.frequenciesDirectory.toString());
		fcl.setMultiSelectionEnabled(true);
		
		Dimension size = this.getFrame().getBounds().getSize();
  		double width = size.getWidth()*.9;
  		double height = size.getHeight()*.9;
  		fcl.setPreferredSize(new Dimension((int)width,(int)height));
		FindAccessory fa=new FindAccessory(fcl);
		fcl.setAccessory(fa);
		fa.updateFindDirectory();
		int option = fcl.showOpenDialog(getFrame());
		Task task = null;
		if (javax.swing.JFileChooser.APPROVE_OPTION == option) {
				// The result becomes untitled, so Save does not write back into the file that was
				// open.
				setFile(new File("untitled.frq"));
				String newProg=textArea.getText();
				setModified(true);
				File[] files;
				files = fcl.getSelectedFiles();
				for (int i = 0; i < files.length; i++) {
						String shortName=files[i].getName();
						byte[] fileData=new byte[(int)files[i].length()];
					 
					  try (DataInputStream dis=new DataInputStream(new FileInputStream(files[i]))) {
					  dis.readFully(fileData);
					  }
					  catch (Exception e) {
					  JOptionPane.showMessageDialog(getFrame(), "Could not open file:" + files[i].getAbsolutePath(), "Error opening file", JOptionPane.ERROR_MESSAGE);
					  continue;
					  }
					 newProg=newProg + "# File " + shortName + " starts here ----\n\n";
					 newProg=newProg + new String(fileData) + "\n\n";
			   }
					textArea.setText(newProg);
					textArea.setFont(textArea.getFont().deriveFont(editFontSize));
		}
	return task;
	}

	@Action
	public void memorizeAction() {
	// Command 12 is sent only while a run is shown.
	if (curstate != STATE_RUN) return;
           dt.cmd=12;
	}


	@Action
	public void holdAction() {
	    if (curstate != STATE_RUN) {
			holdButton.setSelected(false);
			return;
		}
        dt.cmd=5;
	}

	@Action
	public void pauseAction() {
		if (curstate != STATE_RUN) {
	    	pauseButton.setSelected(false);
	    	return;
		}
        // Same pattern as hold, with command 7.
        dt.cmd=7;
	}

	
    @Action
    public void showAboutBox() {
        // Built on first use, centred on the main frame, then reused.
        if (aboutBox == null) {
            JFrame mainFrame = f100App.getApplication().getMainFrame();
            aboutBox = new f100AboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        f100App.getApplication().show(aboutBox);
    }

	/**
	 * The guide path comes from the running code location: .../Java/f100.jar becomes
	 * .../Resources/guide.html. Where Desktop cannot browse, xdg-open is run instead.
	 */
	@Action
	public void helpAction() {
		//guide location inside the application bundle
		String helpFile="file:" + this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath().replace("Java/f100.jar", "Resources/guide.html");
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop desktop=Desktop.getDesktop();
			try {
				desktop.browse(new URI(helpFile));
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		}
		else {
			// Fallback when Desktop browsing is not supported; failures are printed.
			Runtime runtime=Runtime.getRuntime();
			try {
				runtime.exec("xdg-open " + helpFile);
			} catch (IOException e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	class openRecentAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
		   // Menu items and popup entries carry the path as their action command. lastfile is
		   // saved before loading, so it is stored even when the load fails.
		   if (e.getActionCommand()==null) return;
	       Task task = new LoadFileTask(new File(e.getActionCommand()));
		   properties.put("lastfile",e.getActionCommand());
		   saveProperties();
		   task.execute();
        }
    }
	private class ConfirmExit implements Application.ExitListener {

        /**
         * Called before exit. An unmodified editor lets the exit go ahead without a prompt.
         */
        public boolean canExit(EventObject e) {
            
            if (isModified()) {
                String confirmExitText=getResourceMap().getString("confirmTextExit");
                // With no option type given, the dialog offers Yes, No and Cancel.
                // Only Yes allows the exit.
                int option = JOptionPane.showConfirmDialog(getFrame(), confirmExitText);
                return option == JOptionPane.YES_OPTION;
            }
            return true;
        }

        public void willExit(EventObject e) {
                // Sends command 8 and spins until dt.cmd holds another value, so the exit waits
                // for that change.
                dt.cmd=8; //we want to properly terminate demon thread
                while (dt.cmd==8) ;
        }
    }	
	
	/**
	 * Appends "yyyy/MM/dd HH:mm:ss :" and the message as a new line of the Log pane. It then
	 * rewrites the whole log file with the pane's text, so the file mirrors the pane, which began
	 * as the file's contents. Failures are printed, and the pane keeps the line.
	 */
	private void logThis(String msg) {

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss :");
		Date date = new Date();
		try {
			Document doc = logText.getDocument();
			doc.insertString(doc.getLength(), dateFormat.format(date) + msg + "\n", null);
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(System.getProperty("user.home") + "/.f100/f100.log"))) {
       		writer.write (logText.getText());
			}
		} catch (Exception e) {System.err.println(e.getMessage());}
	}
	
	/**
	 * A null path gives the chooser's default folder. The name only picks the title and button
	 * text, and an unknown name keeps the defaults. Besides folders, only .frq files are listed.
	 */
	private JFileChooser createFileChooser(String name, String path) {
        JFileChooser fcl;			  
		if (path == null) fcl=new JFileChooser();
		else fcl = new JFileChooser(path);

			
				if (name.equals("openFileChooser")) {
					fcl.setDialogTitle("Open EvriFen Program");
				}
				else if (name.equals("appendFileChooser")) {
					fcl.setDialogTitle("Append EvriFen Program (Stack)");
					fcl.setApproveButtonText("Add (Stack)");
				}
				else if (name.equals("saveAsFileChooser")) {
					fcl.setDialogTitle("Save EvriFen Program As");
				}

		FileNameExtensionFilter filter = new FileNameExtensionFilter(
        "EvriFen Program Files", "frq");
		fcl.setFileFilter(filter);
		fcl.setAcceptAllFileFilterUsed(false);
		fcl.setFileHidingEnabled(true);
		return fcl;
}

	
    /**
     * Creates every widget, binds menu items and buttons to actions by name, and attaches the main
     * panel, menu bar, status bar and toolbar to the frame. It must run before anything reads
     * these fields.
     */
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        textScrollPane = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextPane();
        bottomTabbedPane = new javax.swing.JTabbedPane();
        statusTextAreaScrollPane = new javax.swing.JScrollPane();
        dbHitsScrollPane = new javax.swing.JScrollPane();
	    logScrollPane = new javax.swing.JScrollPane();
        statusTextArea = new javax.swing.JTextPane();
        DBHitsTextArea = new javax.swing.JTextPane();
	    logText = new javax.swing.JTextPane();
	    
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        newMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem openMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem saveMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem saveAsMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem gotoLineMenuItem = new javax.swing.JMenuItem();
        runMenuItem = new javax.swing.JMenuItem();
        stopMenuItem = new javax.swing.JMenuItem();
	    pauseMenuItem= new javax.swing.JMenuItem();
	    holdMenuItem= new javax.swing.JMenuItem();
	    skipMenuItem= new  javax.swing.JMenuItem();
	    GRSHitsMenuItem= new javax.swing.JMenuItem();
        javax.swing.JSeparator fileMenuSeparator1 = new javax.swing.JSeparator();
	    javax.swing.JSeparator fileMenuSeparator2 = new javax.swing.JSeparator();
	    javax.swing.JSeparator fileMenuSeparator3 = new javax.swing.JSeparator();
	    javax.swing.JSeparator fileMenuSeparator4 = new javax.swing.JSeparator();
	    javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu editMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem cutMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem copyMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenuItem pasteMenuItem = new javax.swing.JMenuItem();
        toolsMenu = new javax.swing.JMenu();
        copy2FGenMenuItem = new javax.swing.JMenuItem();
	    delAutoRunMenuItem = new javax.swing.JMenuItem();
        deviceInfoMenuItem = new javax.swing.JMenuItem();
	    jMenuItem2 = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
	    javax.swing.JMenuItem helpMenuItem = new javax.swing.JMenuItem();
        toolBar = new javax.swing.JToolBar();
        openToolBarButton = new javax.swing.JButton();
        saveToolBarButton = new javax.swing.JButton();
        searchToolBarButton = new javax.swing.JButton();
        toolBarSeparator = new javax.swing.JToolBar.Separator();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        runButton = new javax.swing.JToggleButton();
	    stopButton = new javax.swing.JButton();
	    pauseButton = new javax.swing.JToggleButton();
	    holdButton = new javax.swing.JToggleButton();
        skipButton = new javax.swing.JButton();
	    updateFreqButton = new javax.swing.JButton();
	    repeatButton = new javax.swing.JToggleButton();
	    memorizeButton = new javax.swing.JButton();
        openHomeButton = new javax.swing.JButton();
        
	    openAppendButton = new javax.swing.JButton();
        statusPanel = new javax.swing.JPanel();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();

        mainPanel.setName("mainPanel");

        mainPanel.setPreferredSize(new java.awt.Dimension(529, 800));
        mainPanel.setLayout(new javax.swing.BoxLayout(mainPanel, javax.swing.BoxLayout.Y_AXIS));
        textScrollPane.setName("textScrollPane"); // NOI18N

        // injectComponents applies resource values by component name, so each name is set before
        // the injection call that covers it.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.evrifen.f100.f100App.class).getContext().getResourceMap(f100View.class);
        textArea.setBorder(BorderFactory.createLineBorder(resourceMap.getColor("textArea.border.lineColor"), 5));
        textArea.setName("textArea");


	 textScrollPane.setViewportView(textArea);
	 // There is no horizontal bar, and the text pane wraps long lines; the caret listener counts
	 // displayed rows.
	 textScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

	htmlArea=new javax.swing.JEditorPane();
	htmlArea.setContentType("text/html");
	// A read-only page viewer; link events go to the listener added below.
	htmlArea.setEditable(false);
	javax.swing.event.HyperlinkListener hyperlinkListener = new ActivatedHyperlinkListener(htmlArea);
	htmlArea.addHyperlinkListener(hyperlinkListener);
	

	htmlScrollPanel=new javax.swing.JScrollPane(htmlArea);
	htmlScrollPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	htmlScrollPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
	htmlArea.setBorder(BorderFactory.createEmptyBorder(7,8,8,5));
	htmlScrollPanel.setBackground(Color.white);
	
	textScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
	// Editor on the left and page on the right. The divider starts 350 pixels from the left, and
	// neither side shrinks below 300 by 50.
	splitPane=new javax.swing.JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT, textScrollPane, htmlScrollPanel);
	splitPane.setBorder(new EmptyBorder(5, 8, 8, 5));
	splitPane.setDividerLocation(350);
        splitPane.setPreferredSize(new java.awt.Dimension(800, 800));
	splitPane.setAlignmentX(Component.LEFT_ALIGNMENT);
	java.awt.Dimension minimumSize = new java.awt.Dimension(300, 50);
	textScrollPane.setMinimumSize(minimumSize);
	htmlScrollPanel.setMinimumSize(minimumSize);
	mainPanel.add(splitPane);

        // The tabs are added as Status, Log and DB Hits, so index 0 used elsewhere means Status.
        bottomTabbedPane.setName("jTabbedPane2"); // NOI18N
        bottomTabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        statusTextAreaScrollPane.setName("statusTextAreaScrollPane"); // NOI18N

        
	 statusTextArea.setName("statusTextArea"); // NOI18N
        statusTextArea.setBackground(java.awt.Color.decode("0x004080"));
   	statusTextArea.setBorder(BorderFactory.createLineBorder(java.awt.Color.decode("0x004080"), 5));
        statusTextAreaScrollPane.setViewportView(statusTextArea);

	
	
        bottomTabbedPane.addTab("Status", statusTextAreaScrollPane);
	 logText.setBorder(BorderFactory.createLineBorder(java.awt.Color.decode("0xFFFFFF"), 5));
	 logText.setName("logText");
        logScrollPane.setViewportView(logText);
	bottomTabbedPane.addTab("Log", logScrollPane);

        dbHitsScrollPane.setName("dbHitsScrollPane"); // NOI18N
        DBHitsTextArea.setBorder(BorderFactory.createLineBorder(java.awt.Color.decode("0xFFFFFF"), 5));
        DBHitsTextArea.setName("DBHitsTextArea"); // NOI18N
        dbHitsScrollPane.setViewportView(DBHitsTextArea);
        bottomTabbedPane.addTab("DB Hits", dbHitsScrollPane);
	bottomTabbedPane.setSelectedIndex(0);
	bottomTabbedPane.setPreferredSize(new java.awt.Dimension(800, 300));
	bottomTabbedPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(bottomTabbedPane);

	resourceMap.injectComponents(mainPanel);

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setName("fileMenu"); // NOI18N
        fileMenu.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));

        // The keys are the names of this class's @Action methods, so renaming a method means
        // changing its key here.
        org.jdesktop.application.ApplicationActionMap applicationActionMap = org.jdesktop.application.Application.getInstance(com.evrifen.f100.f100App.class).getContext().getActionMap(f100View.class, this);
        newMenuItem.setAction(applicationActionMap.get("newFile")); // NOI18N
        newMenuItem.setName("newMenuItem"); // NOI18N
	newMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(newMenuItem);

        openMenuItem.setAction(applicationActionMap.get("openHomeAction"));
        openMenuItem.setName("openMenuItem"); // NOI18N
	openMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(openMenuItem);
	// Built in the constructor and filled from the config before it is added here.
	fileMenu.add(openRecentMenu);
        saveMenuItem.setAction(applicationActionMap.get("save")); // NOI18N
        saveMenuItem.setName("saveMenuItem"); // NOI18N
	saveMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(saveMenuItem);

        saveAsMenuItem.setAction(applicationActionMap.get("saveAs"));
        saveAsMenuItem.setName("saveAsMenuItem"); // NOI18N
	saveAsMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(saveAsMenuItem);

	gotoLineMenuItem.setAction(applicationActionMap.get("gotoLine"));
        gotoLineMenuItem.setName("gotoLineMenuItem"); // NOI18N
	gotoLineMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(gotoLineMenuItem);

	fileMenuSeparator1.setName("fileMenuSeparator"); // NOI18N
        fileMenu.add(fileMenuSeparator1);

        runMenuItem.setAction(applicationActionMap.get("runAction"));
        runMenuItem.setName("runMenuItem"); // NOI18N
	runMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(runMenuItem);

	stopMenuItem.setAction(applicationActionMap.get("stopAction"));
        stopMenuItem.setName("stopMenuItem"); // NOI18N
	stopMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(stopMenuItem);

	pauseMenuItem.setAction(applicationActionMap.get("pauseAction"));
        pauseMenuItem.setName("pauseMenuItem"); // NOI18N
	pauseMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(pauseMenuItem);

	holdMenuItem.setAction(applicationActionMap.get("holdAction"));
        holdMenuItem.setName("holdMenuItem"); // NOI18N
	holdMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(holdMenuItem);

	skipMenuItem.setAction(applicationActionMap.get("skipAction"));
        skipMenuItem.setName("skipMenuItem"); // NOI18N
	skipMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(skipMenuItem);


	fileMenuSeparator4.setName("fileMenuSeparator"); // NOI18N
        fileMenu.add(fileMenuSeparator4);

	copy2FGenMenuItem.setAction(applicationActionMap.get("copy2FGen")); // NOI18N
        copy2FGenMenuItem.setName("copy2FGenMenuItem"); // NOI18N
	copy2FGenMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(copy2FGenMenuItem);

	delAutoRunMenuItem.setAction(applicationActionMap.get("delAutoRun")); // NOI18N
        delAutoRunMenuItem.setName("delAutoRun"); // NOI18N
        delAutoRunMenuItem.setText("Delete auto run");
	delAutoRunMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(delAutoRunMenuItem);

        fileMenuSeparator2.setName("fileMenuSeparator"); // NOI18N
        fileMenu.add(fileMenuSeparator2);

	GRSHitsMenuItem.setAction(applicationActionMap.get("GRSHitsAction")); 
        GRSHitsMenuItem.setName("GRSHitsMenuItem"); // NOI18N
	GRSHitsMenuItem.setText("GRS Hits");
	GRSHitsMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(GRSHitsMenuItem);

	fileMenuSeparator3.setName("fileMenuSeparator"); // NOI18N
        fileMenu.add(fileMenuSeparator3);

        // quit, cut, copy and paste are not @Action methods of this class, so the lookup finds
        // them further up the action map chain.
        exitMenuItem.setAction(applicationActionMap.get("quit"));
        exitMenuItem.setName("exitMenuItem"); // NOI18N
	exitMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        editMenu.setName("editMenu"); // NOI18N
	editMenu.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        cutMenuItem.setAction(applicationActionMap.get("cut"));
        cutMenuItem.setName("cutMenuItem"); // NOI18N
	cutMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        editMenu.add(cutMenuItem);

        copyMenuItem.setAction(applicationActionMap.get("copy"));
        copyMenuItem.setName("copyMenuItem"); // NOI18N
	copyMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        editMenu.add(copyMenuItem);

        pasteMenuItem.setAction(applicationActionMap.get("paste"));
        pasteMenuItem.setName("pasteMenuItem"); // NOI18N
	pasteMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        editMenu.add(pasteMenuItem);

        menuBar.add(editMenu);

        toolsMenu.setName("toolsMenu"); // NOI18N
	toolsMenu.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));

        deviceInfoMenuItem.setAction(applicationActionMap.get("deviceInfo"));
        deviceInfoMenuItem.setName("deviceInfoMenuItem"); // NOI18N
	deviceInfoMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        toolsMenu.add(deviceInfoMenuItem);
	
        menuBar.add(toolsMenu);

        helpMenu.setName("helpMenu"); // NOI18N
	helpMenu.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
	
        helpMenuItem.setAction(applicationActionMap.get("helpAction"));
        helpMenuItem.setName("helpMenuItem"); // NOI18N
        helpMenuItem.setText("User guide");
	helpMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));
        aboutMenuItem.setAction(applicationActionMap.get("showAboutBox"));
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
	aboutMenuItem.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, menuFontSize));

	helpMenu.add(helpMenuItem);
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

	resourceMap.injectComponents(menuBar);

        toolBar.setFloatable(false);
        toolBar.setRollover(true);
	toolBar.setName("toolBar"); // NOI18N
        openHomeButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        openHomeButton.setAction(applicationActionMap.get("openHomeAction")); // NOI18N
        openHomeButton.setFocusable(false);
        openHomeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        openHomeButton.setName("openHomeButton"); // NOI18N
        openHomeButton.setText("Open Program");
        openHomeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        openAppendButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        openAppendButton.setAction(applicationActionMap.get("openAppendAction")); // NOI18N
        openAppendButton.setFocusable(false);
        openAppendButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        openAppendButton.setName("appendHomeButton"); // NOI18N
        openAppendButton.setText("Add Program (Stack)");
        openAppendButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        
	 toolBar.add(openHomeButton);
        toolBar.add(openAppendButton);

	
        saveToolBarButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        saveToolBarButton.setAction(applicationActionMap.get("save")); // NOI18N
        saveToolBarButton.setIcon(resourceMap.getIcon("")); // NOI18N
        saveToolBarButton.setFocusable(false);
        saveToolBarButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        saveToolBarButton.setName("saveToolBarButton"); // NOI18N
        saveToolBarButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        saveToolBarButton.setText("Save ");

        
	 toolBar.add(saveToolBarButton);

        searchToolBarButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        searchToolBarButton.setAction(applicationActionMap.get("searchAction")); // NOI18N
        searchToolBarButton.setIcon(resourceMap.getIcon("")); // NOI18N
        searchToolBarButton.setFocusable(false);
        searchToolBarButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        searchToolBarButton.setName("searchToolBarButton"); // NOI18N
        searchToolBarButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        searchToolBarButton.setText("Search Programs ");

	 toolBarSeparator.setName("toolBarSeparator"); // NOI18N

        toolBar.add(toolBarSeparator);
        // A toggle so that its pressed state can show a run; runAction and the timer set it.
        runButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
       runButton.setAction(applicationActionMap.get("runAction")); // NOI18N
       runButton.setFocusable(false);
       runButton.setText("Run "); // NOI18N
       runButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
       runButton.setName("runButton"); // NOI18N
       runButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

	toolBar.add(runButton);

	stopButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        stopButton.setAction(applicationActionMap.get("stopAction")); // NOI18N
        stopButton.setFocusable(false);
        stopButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        stopButton.setName("stopButton"); // NOI18N
        stopButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        stopButton.setText("Stop ");
	toolBar.add(stopButton);

	pauseButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        pauseButton.setAction(applicationActionMap.get("pauseAction")); // NOI18N
        pauseButton.setFocusable(false);
        pauseButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        pauseButton.setName("pauseButton"); // NOI18N
        pauseButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        pauseButton.setText("Pause ");

	toolBar.add(pauseButton);

	holdButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        holdButton.setAction(applicationActionMap.get("holdAction")); // NOI18N
        holdButton.setFocusable(false);
        holdButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        holdButton.setName("holdButton"); // NOI18N
        holdButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        holdButton.setText("Hold ");

	toolBar.add(holdButton);

	skipButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        skipButton.setAction(applicationActionMap.get("skipAction"));
        skipButton.setFocusable(false);
        skipButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        skipButton.setName("skipButton");
        skipButton.setText("Skip ");
        skipButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        

        toolBar.add(skipButton);
	// The glue takes the spare width, pushing the remaining buttons to the right end.
	toolBar.add(Box.createHorizontalGlue());

        openToolBarButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        openToolBarButton.setAction(applicationActionMap.get("recentButtonAction"));
        openToolBarButton.setIcon(resourceMap.getIcon("")); // NOI18N
        openToolBarButton.setFocusable(false);
        openToolBarButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        openToolBarButton.setName("openToolBarButton"); // NOI18N
        openToolBarButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        openToolBarButton.setText(" Open recent ");

        toolBar.add(openToolBarButton);

	memorizeButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        memorizeButton.setAction(applicationActionMap.get("memorizeAction"));
        memorizeButton.setFocusable(false);
        memorizeButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        memorizeButton.setName("memorizeButton");
        memorizeButton.setText("Memorize ");
        memorizeButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        toolBar.add(memorizeButton);



	
	updateFreqButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        updateFreqButton.setAction(applicationActionMap.get("updateFreqAction")); // NOI18N
        updateFreqButton.setFocusable(false);
        updateFreqButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        updateFreqButton.setName("updateFreqButton"); // NOI18N
        updateFreqButton.setText("Update frequencies ");
        updateFreqButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        
	 toolBar.add(updateFreqButton);

	repeatButton.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, buttonFontSize));
        repeatButton.setAction(applicationActionMap.get("repeatAction")); // NOI18N
        repeatButton.setFocusable(false);
        repeatButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        repeatButton.setName("repeatButton"); // NOI18N
        repeatButton.setText("Repeat  ");
        repeatButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        toolBar.add(repeatButton);

	resourceMap.injectComponents(toolBar);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanel.setPreferredSize(new java.awt.Dimension(800, 30));
        statusPanel.setRequestFocusEnabled(false);

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusMessageLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

	java.awt.FlowLayout statusLayout = new java.awt.FlowLayout(java.awt.FlowLayout.LEFT
					,10,5);

        statusPanel.setLayout(statusLayout);
	statusPanel.add(statusMessageLabel);
	statusPanel.add(new javax.swing.JSeparator(javax.swing.JSeparator.HORIZONTAL));
	statusPanel.add(statusAnimationLabel);

	resourceMap.injectComponents(statusPanel);

        // Hands the panel and bars to the frame that FrameView manages.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
	setToolBar(toolBar);

	// A starting size for pack; initFrame replaces these bounds when it runs.
	getFrame().setPreferredSize(new java.awt.Dimension(800, 1600));
	getFrame().pack();
	System.out.println("** Size: " + getFrame().getSize());

    }
	
	//offset of the start of the given 1-based line, or -1 if there is no such line
	private int nthIndexOf(String string, int index) {
    	int i = 0, line = 0, pos = 0;
    	if (index == 1) return 0;
		index--;
    	while (i < string.length()) {
        	if (string.charAt(i) == '\n') {
            line += 1;
			i += 1;
			pos += 1;}
		else if (string.charAt(i) == '\r') {
			if (i+1 == string.length()) return -1;
			if (string.charAt(i+1) == '\n') {
				i += 2;
				line += 1;
				pos += 1;
			 }
			else {
				i += 1;
				line += 1;
				pos += 1;
			}
		}
		else {
			i += 1;
			pos += 1;
		}
        // Checked after each character, so a match is the offset just past the required break.
        if (line == index)
            return pos;
    	}
    return -1;
	}

	@Action
	public void gotoLine() {
		// Cancel returns null and ends here.
		String response=JOptionPane.showInputDialog(null, "Enter line number:", "Go to line", JOptionPane.QUESTION_MESSAGE);
		if (response == null) return;
        if (response.length() < 1) return;
		// A line past the end gives -1, and the caret stays where it is; so does text that is no number.
		try {
		int lineNum=Integer.parseInt(response);
		// Zero and negative numbers are ignored.
		if (lineNum < 1) return;
				int pos=nthIndexOf(textArea.getText(), lineNum);
				if (pos>=0) textArea.setCaretPosition(pos);
			}
		catch(Exception e) {;}
	}


    private javax.swing.JTextPane DBHitsTextArea;
    private javax.swing.JTabbedPane bottomTabbedPane;
    private javax.swing.JScrollPane dbHitsScrollPane;
    private javax.swing.JScrollPane logScrollPane;
    private javax.swing.JTextPane statusTextArea;
    private javax.swing.JTextPane logText;

    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JScrollPane textScrollPane;
    private javax.swing.JScrollPane htmlScrollPanel;
    private javax.swing.JScrollPane statusTextAreaScrollPane;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JTextPane textArea;
    private javax.swing.JEditorPane htmlArea;
    private javax.swing.JToolBar toolBar;
    
    private javax.swing.JMenu toolsMenu;
	private javax.swing.JMenuItem deviceInfoMenuItem;
	private javax.swing.JMenuItem runMenuItem;
	private javax.swing.JMenuItem stopMenuItem;
	private javax.swing.JMenuItem pauseMenuItem;
	private javax.swing.JMenuItem holdMenuItem;
	private javax.swing.JMenuItem skipMenuItem;
	private javax.swing.JMenuItem GRSHitsMenuItem;
	
	private javax.swing.JMenuItem newMenuItem;
	private javax.swing.JMenuItem jMenuItem2;
	private javax.swing.JMenuItem copy2FGenMenuItem;
	private javax.swing.JMenuItem delAutoRunMenuItem;
	private javax.swing.JButton openToolBarButton;
    private javax.swing.JButton saveToolBarButton;
    private javax.swing.JButton searchToolBarButton;
    private javax.swing.JToolBar.Separator toolBarSeparator;
	private javax.swing.JToolBar.Separator jSeparator2;
	private javax.swing.JToggleButton pauseButton;
	private javax.swing.JButton stopButton;
	private javax.swing.JToggleButton runButton;
	private javax.swing.JToggleButton holdButton;
    private javax.swing.JButton skipButton;
	private javax.swing.JButton openHomeButton;
	private javax.swing.JButton openAppendButton;
	private javax.swing.JButton updateFreqButton;
	private javax.swing.JToggleButton repeatButton;
	private javax.swing.JButton memorizeButton;
    

      private final javax.swing.Timer messageTimer;
    private final javax.swing.Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * Fifteen slots, matching the resource keys the constructor reads.
     */
    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;

    /**
     * Created on first use by showAboutBox.
     */
    private javax.swing.JDialog aboutBox;
}
