/*
 * Declares what AbstractServiceExecutor and its Mac and Windows subclasses provide: launching a
 * program, opening a log, starting or stopping a service, querying its state and holding two
 * flags.
 */
package nz.co.aldazo.hms2.systemtray.executors;

public interface IServiceExecutor
{
	public void runHMS();
	
	public void openLogFile(String logFileURI);
	
	public void startClientService();
	
	public void stopClientService();
	
	public boolean isServiceInstalled();
	
	public boolean isServiceStarted();
	
	public boolean isServiceStopped();
	
	public void setHmsRunning(boolean hmsRunning);
	
	public boolean isHmsRunning();
	
	public String getStartServiceText();
	
	public void setRunNowSuccess(boolean runNowSuccess);
	
	public boolean isRunNowSuccess();
}
