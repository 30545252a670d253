/*
 * Holds four pairs of counts, each a number done beside the number there was to do: HTTP messages
 * received, JMS acknowledgements sent, JMS messages sent and outgoing messages processed. It is a
 * plain holder with no checks, so a count may exceed its total or be negative.
 */
package nz.co.aldazo.hms2.connection.global.request;

/**
 * Counts of what a connection session did, against what it had to do; sent with the
 * disconnected notification.
 */
public class ConnectionResultDetailData {

    /**
     * Because this class sits in the request package, RequestBeanUtils expands it when it is a
     * property value and names each count after its holder, e.g. resultDetail.jmsSentCount=3.
     */
    private int httpReceivedCount;
    private int totalHttpMsgsToReceive;
    private int jmsAckSentCount;
    private int totalJmsAcksToSend;
    private int jmsSentCount;
    private int totalJmsMsgsToSend;
    private int outgoingMsgProcessedCount;
    /**
     * Counts are ints and never null, so all eight are always sent when this object is; one never
     * set goes as 0.
     */
    private int totalOutgoingMsgsToProcess;

    public int getHttpReceivedCount() {
        return httpReceivedCount;
    }

    public void setHttpReceivedCount(int httpReceivedCount) {
        this.httpReceivedCount = httpReceivedCount;
    }

    public int getTotalHttpMsgsToReceive() {
        return totalHttpMsgsToReceive;
    }

    public void setTotalHttpMsgsToReceive(int totalHttpMsgsToReceive) {
        this.totalHttpMsgsToReceive = totalHttpMsgsToReceive;
    }

    public int getJmsAckSentCount() {
        return jmsAckSentCount;
    }

    public void setJmsAckSentCount(int jmsAckSentCount) {
        this.jmsAckSentCount = jmsAckSentCount;
    }

    public int getTotalJmsAcksToSend() {
        return totalJmsAcksToSend;
    }

    public void setTotalJmsAcksToSend(int totalJmsAcksToSend) {
        this.totalJmsAcksToSend = totalJmsAcksToSend;
    }

    public int getJmsSentCount() {
        return jmsSentCount;
    }

    public void setJmsSentCount(int jmsSentCount) {
        this.jmsSentCount = jmsSentCount;
    }

    public int getTotalJmsMsgsToSend() {
        return totalJmsMsgsToSend;
    }

    public void setTotalJmsMsgsToSend(int totalJmsMsgsToSend) {
        this.totalJmsMsgsToSend = totalJmsMsgsToSend;
    }

    public int getOutgoingMsgProcessedCount() {
        return outgoingMsgProcessedCount;
    }

    public void setOutgoingMsgProcessedCount(int outgoingMsgProcessedCount) {
        this.outgoingMsgProcessedCount = outgoingMsgProcessedCount;
    }

    public int getTotalOutgoingMsgsToProcess() {
        return totalOutgoingMsgsToProcess;
    }

    public void setTotalOutgoingMsgsToProcess(int totalOutgoingMsgsToProcess) {
        this.totalOutgoingMsgsToProcess = totalOutgoingMsgsToProcess;
    }
}
