/*
 * Lists every loaded page size by name in a combo box and keeps the chosen PageSize in a field.
 * That field is refreshed on each selection change and on selection by name.
 */
package com.galdalix.scan2pdf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class PaperSizeSelector extends JComboBox {
	
	private static class PaperSizeComboItem {
		PageSize ps;
		@Override
		public final String toString() {
			return ps.getName();
		}
		PaperSizeComboItem(PageSize ps) {
			this.ps = ps;
		}
	}
	
	private PageSize pageSize;
	
	public PaperSizeSelector() {
		for (PageSize ps : PageSize.getPageSizes()) {
			addItem(new PaperSizeComboItem(ps));
		}
		setPageSize("Auto Detect");
		addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				updatePageSize();
			}
		});
	}
	
	public final PageSize getPageSize() { return pageSize; }
	
	/**
	 * Selects the first item whose name matches exactly, case-sensitive. A null name becomes
	 * empty, and when nothing matches, both the selection and the stored size stay unchanged.
	 */
	public final void setPageSize(String name) {
		if (name == null) name = "";
		for (int i = 0; i < getItemCount(); i++) {
			if (getItemAt(i).toString().equals(name)) {
				setSelectedIndex(i);
				updatePageSize();
				break;
			}
		}
	}
	
	private void updatePageSize() {
		pageSize = ((PaperSizeComboItem) getSelectedItem()).ps;
	}
	
}
