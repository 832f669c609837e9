/*
 * Holds the settings the dialog manager is built from: timeouts, log options, admin escape
 * settings and three lists of bindings filled by the add methods. The fields are package-private
 * and are read directly by the DialogManager constructor. The three binding classes are inner
 * (non-static) classes, so each instance must be created through an existing DMConfig, as in
 * conf.new LPConfig(...).
 */
package org.torvitro.bot2.core;

import java.util.ArrayList;
import java.util.List;

public class DMConfig {
	
	//===============
	//=== GLOBALS ===
	//===============
	List cpc = new ArrayList(); //commport configurations
	List lpc = new ArrayList(); //lineproc configurations
	List dbc = new ArrayList(); //default bindings configurations
	/**
	 * Compared by the manager against a dialog's age, which it ticks once per pass of its
	 * one-second loop.
	 */
	int dialogTimeout;
	int logFlushDelay;
	String adminLineProcBindID;
	String adminEscapeSequence;
	String logWorkingDir;
	//========================
	//=== CONFIG PASS-RUGS ===
	//========================
	public DMConfig(int dialogTimeout, int logFlushDelay,
			String logWorkingDir,
			String adminLineProcBindID, String adminEscapeSequence) {
		
		this.dialogTimeout = dialogTimeout;
		this.logFlushDelay = logFlushDelay;
		this.logWorkingDir = logWorkingDir;
		this.adminLineProcBindID = adminLineProcBindID;
		this.adminEscapeSequence = adminEscapeSequence;
		
	}
	/**
	 * Entries keep insertion order; the manager puts them into maps in that order, so a later
	 * entry with a repeated bind name replaces an earlier one.
	 */
	public void addCPConfig(CPConfig conf){ cpc.add(conf); }
	public void addLPConfig(LPConfig conf){ lpc.add(conf); }
	public void addDBConfig(DBConfig conf){ dbc.add(conf); }
	//====================
	//=== SUB-CLASSES: ===
	//====================
	public class CPConfig{
		String bindName;
		String loggin;
		String password;
		String libPath;
		int pingDelay;
		public CPConfig(String bindName, String loggin, String password, String libPath, int pingDelay) {
			this.bindName = bindName;
			this.loggin = loggin;
			this.password = password;
			this.libPath = libPath;
			this.pingDelay = pingDelay;
		}		
	}
	public class LPConfig{
		String bindName;
		String libPath;
		public LPConfig(String bindName, String libPath) {
			this.bindName = bindName;
			this.libPath = libPath;
		}
	}
	public class DBConfig{
		String commPortBindName;
		String lineProcBindName;
		public DBConfig(String commPortBindName, String lineProcBindName) {
			this.commPortBindName = commPortBindName;
			this.lineProcBindName = lineProcBindName;
		}
	}
	
}
