package nz.co.aldazo.hms2.tool;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.security.GRAClientSecurityHandler;

/**
 * A class representing the process of sending a certificate signing request
 * to a server and retrieving an encrypted client certificate to store on the computer.
 */
public class GRASecurityTask implements GraSecurityTaskI {
	
	/** The client security handler */
	protected GRAClientSecurityHandler clientSH;
	
	/** The reference to the profile for the current user */
	protected UserProfile userProfile;
		
	/** The amount of time to sleep between cycles */
	protected int THREAD_SLEEP=300;

	private String message;
	
	/**
	 * Has the task completed?
     */
	private boolean taskCompleted=false;
	
	/**
	 * Has the task been cancelled?
	 */
	private boolean cancelled=false;
	
	/**
	 * Has the task failed?
	 */
	private boolean taskFailed=false;
		
	/**
	 * Is the job pending?
	 */
	private boolean pending=false;
	
	/**
	 * Is the HMS user activated?
	 */
	private boolean activated=true;
	
	/**
	 * OTP password status
	 */
	private boolean authenticatedOtp=true;
	
	/**
	 * The current status of the task 
	 */
	private int current=0;
	
	// Standard user messages during the security tasks
	
	/**  The message to display when the process is waiting  */
	public final static  String WAIT_MSG ="Please wait...";	
	/**  The message to display when the process is stating to request a certificate */
	public final static String REQ_MSG ="Sending certificate signing request to the server. Please wait...";
	/**  The message to display at the end of this process */
	public final static String RESP_MSG="Retrieving certificate from the server. Please wait...";
	/**  The message informing the user that the password or username was invalid */
	public final static String INVALIDPWD_MSG ="Invalid one-time password. Please ensure that the password has been spelled correctly and that it has not been used before.";
	
	public String CIPHER_PENDING_MSG;
	
	public String SIGNATURE_PENDING_MSG;
	
	public String CIPHER_MISSING_MSG;
	public String SIGNATURE_MISSING_MSG;
	
	public String FAILED_OTP_MSG;
	
	public String THIRDPARTYIMPORTFAILED_MSG;
	public  String THIRDPARTY_PASS_MSG;
	
	public String DUALMODE_MSG;
	
	public String BOTHMODE_MSG;
	
	public String CIPHERMODE_MSG;
	public String SIGNATUREMODE_MSG;
	
	/** The decode key */
	private static int[] decodeKey;
	
	/** The decoded message text */
	private static final String[] TEXT;
	
	// Decodes the message text from two encoded blocks of length-prefixed chunks
	static {
		String[] table = new String[29];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0010';
		setDecodeKey(null);
		int position = -1;
		int key = 119;
		boolean secondBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 16;
						break;
					case 1:
						mask = 120;
						break;
					case 2:
						mask = 115;
						break;
					case 3:
						mask = 52;
						break;
					case 4:
						mask = 34;
						break;
					case 5:
						mask = 55;
						break;
					default:
						mask = 29;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			table[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondBlock) {
				TEXT = table;
				break;
			}
			encoded = "";
			encodedLength = ""
					.length();
			chunkLength = '\u00bf';
			position = -1;
			key = 60;
			secondBlock = true;
		}
	}
	
	private String getUserLabel(){
		String theName=TEXT[19]+(userProfile==null?"":userProfile.getName())+TEXT[24];
		return theName;
	}
	
	public String getMissingUserMsg(){
		String messg=TEXT[0]+(userProfile==null?"":userProfile.getName())+ TEXT[11];
		return messg;
	}
	
	public String getPendingMsg(){
		String messg=TEXT[25]+(userProfile==null?"":userProfile.getName())+TEXT[22]+ getUserLabel();
		return messg;
	}
	
	public String getFAILED_KEYINSTALL_MSG(){
		
		String theMsg=TEXT[17]
	           +(userProfile==null?"":userProfile.getName())+
	           TEXT[10];	
		return theMsg;
	}
	
	public String getFAILED_CERTREQ_MSG(){
		
		String theMsg=TEXT[7]
                +(userProfile==null?"":userProfile.getName())+TEXT[3];
		return theMsg;
	}
	
	public String getNOTACTIVATED_MSG(){
		
		String theMsg=TEXT[28]+
        (userProfile==null?"":userProfile.getName())+ 
       TEXT[4]+(userProfile==null?"":userProfile.getName())
       +TEXT[6];
		return theMsg;
	}
	
	public String getPASSED_OTP_MSG(){
		String theMsg=TEXT[28]
     +(userProfile==null?"":userProfile.getName())
     +TEXT[1];
		return theMsg;
	}
	
	public String getTHIRDPARTYNOTACTIVATED_MSG(){
		String theMsg=
			TEXT[28]+
		 (userProfile==null?"":userProfile.getName())+ 
		TEXT[9]
		+(userProfile==null?"":userProfile.getName())+TEXT[27];
		return theMsg;
	}
	/**
	 * Constructs a new GRASecurityTask instance for a given client security handler
	 * @param clientSH The client security handler to use
	 */
	public GRASecurityTask(GRAClientSecurityHandler clientSH  ){

		THIRDPARTYIMPORTFAILED_MSG=TEXT[20];
		SIGNATURE_MISSING_MSG=TEXT[14];
		CIPHERMODE_MSG=TEXT[23];
		FAILED_OTP_MSG=TEXT[2];
		SIGNATUREMODE_MSG=TEXT[13];
		CIPHER_MISSING_MSG=TEXT[12];
		
		BOTHMODE_MSG=TEXT[16];
		DUALMODE_MSG=TEXT[26];
		THIRDPARTY_PASS_MSG=TEXT[15]+(userProfile==null?"":userProfile.getName())+TEXT[8];
		CIPHER_PENDING_MSG=TEXT[18]+getUserLabel();
		SIGNATURE_PENDING_MSG=TEXT[5]+

				getUserLabel();
		this.clientSH=clientSH;
//		 Retrieve the global threadSleep amount
		String threadSleep=SystemProfile.getProfileSetting(TEXT[21],
	              ""+THREAD_SLEEP);
		try{			
			THREAD_SLEEP=Integer.valueOf(threadSleep).intValue();
		}
		catch(Exception e){
			// The value wasn't an integer
		}
		
	}

	/**
	 * Sets the profile of the user this task works for
	 */
	@Override
	public void go(UserProfile userProfile){		
		this.userProfile=userProfile;
	}	
	

	@Override
	public void resetTask() {
		current=0;
		taskCompleted=false;
		cancelled=false;
		taskFailed=false;
		pending=false;
		activated=true;
		authenticatedOtp=true;
	
		message="";
		
	}

	/**
	 * Returns the total number of things that need to be done
	 * 
	 * @return The upper task size limit
	 */
	public int getCompleteTask() {
		return 100;
	}

	/**
	 * Returns whether the task has been cancelled
	 * 
	 * @return Whether the task has been cancelled
	 */
	@Override
	public boolean hasCancelled() {
		return cancelled;
	}

	/**
	 * Returns the current task progress
	 * 
	 * @return The current task progress
	 */
	@Override
	public int getCurrent() {
		return current;
	}

	
	/**
	 * Sets the current progress through the task
	 * 
	 * @param current
	 *            The new progress
	 */
	public void setCurrent(int current) {
		this.current = current;
	}

	/**
	 * Cancels the task
	 */
	public void cancel() {
		cancelled = true;
		message = "";
	}

	/**
	 * Returns whether the task has completed
	 * 
	 * @return Whether the task has completed
	 */
	@Override
	public boolean hasTaskCompleted() {
		return taskCompleted;
	}

	/**
	 * Sets whether the task has completed
	 * 
	 * @param complete
	 *            Whether the task has completed
	 */
	public void setTaskCompleted(boolean complete) {
		this.taskCompleted = complete;
	}

	/**
	 * Returns the message to display on the screen
	 * 
	 * @return The message
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message to display on the screen
	 * 
	 * @param message
	 *            The new message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Gets whether the current task has failed
	 * 
	 * @return Whether the current task has failed
	 */
	@Override
	public boolean hasTaskFailed() {
		return taskFailed;
	}

	/**
	 * Sets whether the task has failed
	 * 
	 * @param taskFailed
	 *            Whether the task has failed
	 */
	public void setTaskFailed(boolean taskFailed) {
		this.taskFailed = taskFailed;
	}
	
	/**
	 * Gets whether the HMS user is pending
	 * @return Whether the HMS user is pending
	 */
	
	public boolean isPending(){
		return pending;
	}

	/**
	 * Sets whether the HMS user is pending
	 * @param pending True if HMS user is pending else false
	 */
	
	public void setPending(boolean pending ){
		this.pending=pending;
	}
	
	/**
	 * checks if HMS user has been activated
	 * @return True if HMS user has been activated else false
	 */
	public boolean hasActivated() {
		return activated;
	}

	/**
	 * sets if HMS user has been activated
	 * @param isActivated True if HMS user has been activated else false
	 */
	public void setActivatedStatus(boolean isActivated) {
		this.activated = isActivated;
	}
	
	/**
	 * 
	 * @return True if OTP password is Authenticated else returns false
	 */
	
	public boolean getAuthenticatedOtp() {
		return authenticatedOtp;
	}

	/**
	 * 
	 * @param authenticatedOtp True if OTP password is Authenticated else set false
	 */
	public void setAuthenticatedOtp(boolean authenticatedOtp) {
		this.authenticatedOtp = authenticatedOtp;
	}
	
	/**
	 * Gets the actual task to undertake; this task has none
	 * 
	 * @param code The task code
	 * @return Always null
	 */
	@Override
	public Object getActualTask(int code){
		return null;
	}
	
	/**
	 * Sets the decode key
	 * @param keyCP2 The new decode key
	 */
	public static void setDecodeKey(int[] keyCP2){
		decodeKey=keyCP2;
	}
	
	/**
	 * Gets the decode key
	 * @return The decode key
	 */
	public static int[] getDecodeKey(){
		return decodeKey;
	}
	
}
