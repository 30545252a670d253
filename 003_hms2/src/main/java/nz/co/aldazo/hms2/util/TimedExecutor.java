package nz.co.aldazo.hms2.util;

import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;

/**
 * Class to execute an operation and wait up a maximum time for it to return.
 * If the operation times out, the worker thread is interrupted, and it may
 * also be killed via Utils.killThread.
 */
abstract public class TimedExecutor
{
    private final long timeoutMillis;
    private final boolean killOnTimeout;
    private final boolean keepWaiting;
    
    private long timeOnExecution;
    private Exception exceptionOnExecution;
    private boolean finished;
    private Thread worker;
    private boolean cancelled;
    private Object returnObject;

    static private HMSException[] hmsExceptions;
    
    /**
     * Constructor.
     * 
     * @param timeoutMillis Max number of milliseconds execution permitted before
     * timeout.
     * @param killOnTimeout If true, the worker thread is killed when it is still
     * alive after waiting and has not raised an exception.
     * @param keepWaiting If true, keeps waiting until the operation finishes or
     * the timeout runs out, instead of giving up after the first wait.
     */
    public TimedExecutor(long timeoutMillis, boolean killOnTimeout, boolean keepWaiting)
    {
        this.timeoutMillis = timeoutMillis;
        this.killOnTimeout = killOnTimeout;
        this.keepWaiting = keepWaiting;
    }
    
    /**
     * Reset the state variables for the next time we want to run 'execute'.
     */
    public void reset() 
    {
        timeOnExecution = 0;
        exceptionOnExecution = null;
    }

    /**
     * Executes the operation.
     * 
     * @throws OperationFailedException If the operation raises an exception,
     * times out or is cancelled.
     */
    public void execute() throws OperationFailedException 
    {
        HMSException[] t = getHmsExceptions();

        this.worker = new Thread(messages[1]) 
        {
            @Override
            public void run()
            {
                getHmsExceptions();

                try 
                {
                    returnObject = doExecution();
                } 
                catch (Exception e) 
                {
                    exceptionOnExecution = e;
                }

                finished = true;
                
                synchronized (this) 
                {
                    notifyAll();
                }                
                
                if (HMSException.computeCode() == 0) {
                    setHmsExceptions(new HMSException[4]);    
                }
            }
        };
        HMSException[] t1 = t;
        this.worker.start();

        while (worker.isAlive()) 
        {
            if (timeOnExecution >= timeoutMillis) 
                break;
            
            if (finished) 
                break;
            
            long start = System.currentTimeMillis();
            synchronized (worker) 
            {
                try 
                {
                    // woken by the worker's notifyAll, by cancel or by the timeout
                    worker.wait(timeoutMillis - timeOnExecution);
                } 
                catch (InterruptedException e) 
                {
                }
            }
            timeOnExecution += System.currentTimeMillis() - start;

            // only keep waiting in keepWaiting mode
            if (!keepWaiting || t1 != null) 
                break;
        }

        //return if on success
        if (finished) return;

        //something has gone wrong.
        if (worker.isAlive() && timeOnExecution >= timeoutMillis) 
            worker.interrupt();

        if (worker.isAlive() && killOnTimeout && exceptionOnExecution == null)
            Utils.killThread(worker);

        //set the exception depending on what has happened.
        if (timeOnExecution >= timeoutMillis) 
            throw new OperationTimedOutException(messages[2]);

        if (cancelled) 
            throw new OperationCancelledException(messages[0]);

        throw new OperationFailedException(messages[3]);
    }
    
    /**
     * Gets the time spent on execution in milleseconds.
     * @return time
     */
    public long getTimeOnExecution() 
    {
        return this.timeOnExecution;
    }
    /**
     * Gets the exception that occured on execution.
     * @return exception
     */    
    public Exception getExceptionOnExecution() {
        return this.exceptionOnExecution;
    }
    /**
     * Instances of this class should override this method for the method that
     * they wish to execute.
     * @return return value
     * @throws Exception if error
     */
    public abstract Object doExecution() throws Exception;

    /**
     * Cancels the execution: interrupts the worker thread and wakes the
     * waiting caller.
     */
    public void cancel() 
    {
        cancelled = true;
        worker.interrupt();
        synchronized (worker) 
        {
            worker.notifyAll();
        }
    }

    /**
     * Gets the return value.
     * @return returned object      
     */
    public Object getReturnObject() 
    {
        return this.returnObject;
    }

    public static void setHmsExceptions(HMSException[] exceptions) {
        TimedExecutor.hmsExceptions = exceptions;
    }


    public static HMSException[] getHmsExceptions() {
        return TimedExecutor.hmsExceptions;
    }

    private static final String[] messages;

    // Decodes the message strings.
    static {
        String[] decoded = new String[4];
        int count = 0;
        setHmsExceptions(null);

        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0017';
        int index = -1;
        while (true) {
            index++;
            decoded[count++] = decode(encoded.substring(index, index + chunkLength), 118);
            index += chunkLength;
            if (index >= encodedLength)
                break;
            chunkLength = encoded.charAt(index);
        }

        encoded = "";
        encodedLength = encoded.length();
        chunkLength = '\u0017';
        index = -1;
        while (true) {
            index++;
            decoded[count++] = decode(encoded.substring(index, index + chunkLength), 6);
            index += chunkLength;
            if (index >= encodedLength)
                break;
            chunkLength = encoded.charAt(index);
        }

        messages = decoded;
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int position = 0;
        do {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 60;
                    break;
                case 1:
                    mask = 67;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 22;
                    break;
                case 4:
                    mask = 47;
                    break;
                case 5:
                    mask = 14;
                    break;
                default:
                    mask = 54;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }
}
