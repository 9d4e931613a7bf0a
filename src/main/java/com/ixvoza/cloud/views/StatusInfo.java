/*
 * Holds one backup status snapshot for a BackupStatusView: progress, three text lines, an error
 * code and a detail. All fields start empty, and errorCode starts at -1.
 */
package com.ixvoza.cloud.views;

class StatusInfo
{
    final BackupStatusView view;
	public int progress; 
	
	public String primaryText;
	public String secondaryText;
	public String tertiaryText;

	// -1 until set
	public int errorCode;  
	
	public String detail;

    StatusInfo(BackupStatusView view)
    {
        this.view = view;
        this.progress = 0;
        this.primaryText = null;
        this.secondaryText = null;
        this.tertiaryText = null;
        this.errorCode = -1;
        this.detail = null;
    }
}
