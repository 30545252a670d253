package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.context.InstallerContext;

import java.util.concurrent.Callable;

/**
* Thread to fill in for an action which expects a result.
* 
* Sleeps for 10,000 seconds before returning.
*
*/
public class NoReturnActionThread implements Callable<Boolean> {

	/** Expected context variable */
	private InstallerContext context;

	/**
	 * Constructor 
	 * 
	 * @param installerContext 
	 */
	public NoReturnActionThread(InstallerContext installerContext) {
		context = installerContext;
	}
	
	@Override
	public Boolean call() throws InterruptedException {
		Thread.sleep(10000000);
		return true;
	}
}
