package com.galdalix.deskpdf.edit;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * PDF inline text search support
 */
final class SearchPanel extends JPanel {

	private PDFDataObject.TextSearchSupport support;

	/**
	 * Pointer that keeps track of detail hits worker thread
	 */
	private volatile DetailHits hitWorker = null;

	/**
	 * Flag used to interrupt DetailHits sub-class instance
	 */
	private volatile boolean hitWorkerInterrupt = false;
	
	/**
	 * Flag set when user requests pause of search thread
	 */
	private volatile boolean isHitWorkerPaused = false;
	
	/**
	 * Set value of flag to determine state of search worker
	 */ 
	public void setSearchPaused(boolean pause) {
		isHitWorkerPaused = pause;
	}
	
	/**
	 * Notifier attached to this search panel
	 */
	private Notifier notifier = new Notifier();

	/**
	 * Add listener to this search panel
	 * 
	 * @see Notifier
	 * @see Notifier.Listener
	 */
	public void addListener(Notifier.Listener listener) {
		notifier.addListener(listener);
	}	

	/**
	 * Construct new search panel that contains the search text field
	 * and search button.  Clicking on button sets the search text
	 * from the text field.
	 */
	public SearchPanel(PDFDataObject.TextSearchSupport support) {
		initComponents();

		assert (support != null) : "null TextSearchSupport passed to SearchPanel";

		this.support = support;
		this.support.addListener(supportListener);

		// Add search button action listener
		SearchButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent ee) {
				setSearchText(SearchField.getText());
			}
		});

		jEditorPane1.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {

			public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent event) {

				if (event.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) {
					int pageNumber = Integer.decode(event.getDescription());
					// The event id carries the page number and the command is "setCurrentPage".
					// Search changes use id -1 with the search text as the command.
					notifier.actionPerformed(new java.awt.event.ActionEvent(this, pageNumber, "setCurrentPage"));
				}
			}
		});
		// ---- End initialization ----
		SearchButton.setEnabled(true);
		SearchField.setEnabled(true);
		jEditorPane1.setEnabled(true);
		SearchField.setText(support.getSearchText());
	}

	/**
	 * Display search results for most recent search text
	 * This method simply starts a DetailHits worker
	 */
	private synchronized void showSearchResults() {

		try {
			// Interrupt and wait for worker to finish
			if (hitWorker != null) {
				hitWorkerInterrupt = true;
				// The worker clears hitWorker in its finally block, so this loop polls until the
				// old run has ended. Setting the interrupt flag first makes that run leave its
				// page loop at the next check.
				while (hitWorker != null) {
					Thread.sleep(200);
				}
			}

			jEditorPane1.setText("");// Notice: must reset JEditorPane text before any new aditor document properties are set

			if (support.getSearchText().isEmpty()) {
				jEditorPane1.setEnabled(false);
			}
			else {
				jEditorPane1.setEnabled(true);
				hitWorker = new DetailHits();
				hitWorker.execute();
			}

		}
		catch (Exception ee) {
			System.out.println("showSearchResults() Exception: "+ ee.getMessage());
			ee.printStackTrace();
		}
	}

	/**
	 * Set the pdf text search to given value and inform all listeners
	 * 
	 * @param searchText A string to look for in PDF textual content.  Values less than 2 characters are ignored.
	 */
	public void setSearchText(String searchText) {

		// The field is only rewritten when the text came from somewhere else, not from the field
		// itself.
		if (!SearchField.getText().equals(searchText)) {
			SearchField.setText(searchText);
		}

		// Text is trimmed before the length check, so " a " becomes "a" (length 1) and clears the
		// search, while " PDF " becomes "pdf" and is kept.
		searchText = searchText.toLowerCase().trim();
		if (searchText.length() < 2)
			searchText = "";	// That's not enough characters to search for

		support.setSearchText(searchText);
		notifier.actionPerformed(new java.awt.event.ActionEvent(this, -1, searchText));
		showSearchResults();
	}

	/**
	 * Should be invoked when text is entered in text field or search button is clicked.
	 * This class finds all pages containing search text and displays a summary of each.
	 * Clicking on a page summary, will go to the page.
	 */
	private final class DetailHits extends SwingWorker {

		/**
		 * The search text is captured when the worker is created, so later changes to it do not
		 * affect this run's highlighting or its "No Results" message.
		 */
		String searchText = SearchPanel.this.support.getSearchText();
		boolean foundHits = false;

		public DetailHits() {
			// A new worker clears any interrupt left over from the previous run, so it does not
			// stop before searching its first page.
			SearchPanel.this.hitWorkerInterrupt = false;
		}

		public Object doInBackground() {
			// This replaces the pane's content with the element whose id is "message". Hits are
			// inserted before that element, so it must exist before the lookup below.
			SearchPanel.this.showMessage("Loading ...");
			javax.swing.text.html.HTMLDocument htmlDocument = (javax.swing.text.html.HTMLDocument) SearchPanel.this.jEditorPane1.getDocument();
			final javax.swing.text.Element messageElement = htmlDocument.getElement("message");
			assert (messageElement != null) : "null messageElement";
			try {
				System.out.println("looking for search hits ...");
				// ---- Iterate through the list of pages, adding to each page an entry that display's page's search hits ----
				String searchHits = "";
				String hitText = "";
				// Page numbers run from 1 up to getPageCount(), re-read on every pass. The loop
				// stops early when interrupted or when dispose() has set support to null.
				for (int ii = 1;
						(SearchPanel.this.support != null && ii <= SearchPanel.this.support.getPageCount())
						&& (!SearchPanel.this.hitWorkerInterrupt);
						ii++) {

					// --- Get 20 first hits from page ii ---
					searchHits = SearchPanel.escapeHTML(SearchPanel.this.support.getSearchHits(ii, 20));

					if (!searchHits.isEmpty()) {
						// The href carries the plain page number, which the hyperlink listener
						// decodes back into the page to show.
						hitText = "<div style=\"margin: 5px 5px 2px 5px; font-family: sans;\"><b><a page=\"" + ii + "\" href=\"" + ii + "\">" + "Page " + ii + ":</a></b><p style=\"margin: 2px 5px 5px 5px; font-family: sans; color: gray;\">"
								+ searchHits.replace(SearchPanel.escapeHTML(searchText), "<font color=\"navy\"><b>" + SearchPanel.escapeHTML(searchText) + "</b></font>")
								+ "</p></div>";
						htmlDocument.insertBeforeStart(messageElement, hitText);
						foundHits = true;
						Thread.sleep(100);
					}

					// Implement sleep if user requested to pause thread
					while(isHitWorkerPaused && !SearchPanel.this.hitWorkerInterrupt) {
						Thread.sleep(1000);
					}
					
					// Searching waits while a page render worker is running.
					while (PageImage.isRenderWorkerRunning() && !SearchPanel.this.hitWorkerInterrupt) {
						Thread.sleep(200);
					}

				}

				if (foundHits) // Clear message
				{
					htmlDocument.setInnerHTML(messageElement, "<div></div>");
				}
				else {
					SearchPanel.this.showMessage("<div style=\"font-family: sans\">No Results for <i>" + SearchPanel.escapeHTML(searchText) + "</i></div>");
				}
			}

			catch (Exception ee) {
				System.out.println("EXCEPTION in DetailHits.doInBackground(): " + ee.getMessage());
				ee.printStackTrace();
			}
			finally {
				// Clearing hitWorker here ends the wait loop in showSearchResults, and resetting
				// the flag lets the next worker start uninterrupted.
				hitWorker = null;
				hitWorkerInterrupt = false;
			}
			return null;
		}
	}

	/**
	 * Set message to be displayed inside JEditorPane to given text
	 * @param text Message to be displayed
	 */
	private void showMessage(String text) {
		jEditorPane1.setText(
				"<html><div id=\"message\" style=\"font-family: sans;\"><center><p>" + text + "</p></center></div></html>");
	}

	/**
	 * HTML escapes string
	 * @param text String to escape
	 * @return Escaped string
	 */
	public static String escapeHTML(String text) {
		// The ampersand is replaced first, so "<" becomes "&lt;" rather than "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * listens for support events
	 */
	private Notifier.Listener supportListener =
			new Notifier.Listener() {

				public void actionPerformed(java.awt.event.ActionEvent ee) {
					// Event id 3: the document's pages changed
					if (ee.getID() == PDFDataObject.TextSearchSupport.DOC_PAGES_UPDATED_EVENT) {
						showSearchResults();
					}
				}
			};
	private javax.swing.JButton SearchButton;
	private javax.swing.JTextField SearchField;
	private javax.swing.JEditorPane jEditorPane1;
	private javax.swing.JScrollPane jScrollPane1;

	private void initComponents() {

		setBackground(java.awt.Color.LIGHT_GRAY);

		SearchField =
				new javax.swing.JTextField() {

					// Add enter key listener (completing the search)
					@Override
					protected void processKeyEvent(java.awt.event.KeyEvent ke) {
						// Searching on KEY_RELEASED only means one Enter press runs one search.
						// The event is still passed on to the field.
						if (ke.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER && ke.getID() == java.awt.event.KeyEvent.KEY_RELEASED) {
							setSearchText(getText());
						}
						super.processKeyEvent(ke);
					}
				};
		SearchButton = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		jEditorPane1 = new javax.swing.JEditorPane();

		SearchField.setText(org.openide.util.NbBundle.getMessage(SearchPanel.class, "SearchPanel.SearchField.text")); // NOI18N

		org.openide.awt.Mnemonics.setLocalizedText(SearchButton, org.openide.util.NbBundle.getMessage(SearchPanel.class, "SearchPanel.SearchButton.text")); // NOI18N

		jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		jEditorPane1.setBackground(new java.awt.Color(255, 255, 255));
		jEditorPane1.setContentType(org.openide.util.NbBundle.getMessage(SearchPanel.class, "SearchPanel.jEditorPane1.contentType")); // NOI18N
		jEditorPane1.setEditable(false);
		jScrollPane1.setViewportView(jEditorPane1);

		javax.swing.GroupLayout thisLayout =
				new javax.swing.GroupLayout(this);

		this.setLayout(thisLayout);

		thisLayout.setHorizontalGroup(
				thisLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(thisLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(thisLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
				.addGroup(thisLayout.createSequentialGroup()
				.addComponent(SearchField, javax.swing.GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(SearchButton)))
				.addContainerGap())
				);
		thisLayout.setVerticalGroup(
				thisLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(thisLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(thisLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(SearchField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addComponent(SearchButton))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 476, Short.MAX_VALUE)
				.addContainerGap())
				);
	}

	/**
	 * Nullify components
	 */
	public void dispose() {
		SearchButton.removeAll();
		SearchButton = null;
		jScrollPane1.removeAll();
		jScrollPane1 = null;
		jEditorPane1.removeAll();
		jEditorPane1 = null;
		notifier = null;
		// A running worker sees this flag at its next loop check and stops.
		this.hitWorkerInterrupt = true;
		this.hitWorker = null;
		this.support = null;
	}
	
	/**
	 * nullify components and remove when deleting object
	 * @throws java.lang.Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		//---- Destroy operations -----
		super.finalize();
		SearchButton.removeAll();
		SearchButton = null;
		jScrollPane1.removeAll();
		jScrollPane1 = null;
		jEditorPane1.removeAll();
		jEditorPane1 = null;
		notifier = null;
		this.hitWorkerInterrupt = true;
		this.hitWorker = null;
		this.support = null;
	}
}
