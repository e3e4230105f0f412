/*
 * Sends transactional JMS messages to ActiveMQ by giving each calling thread its own transacted
 * session per subject, kept in a thread-local map, with one MessageProducer per real queue or
 * topic inside that session. send0 obtains or creates the producer through getProducer, sends
 * persistently, and records the message on the session's ProducerModel so that commit, rollback
 * and the timeout task can report the messages or hand them on. commit or rollback must follow the
 * sends on the same thread, because both act only on that thread's map, after which clearResources
 * closes everything and empties it. A shared static scheduler checks the creation time of every
 * open session and resolves any session older than the timeout through an optional configured
 * check listener.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.interfaces.ITransactionCheckListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;
import com.asiainfo.msgframe.Persistence;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 需要保证Production在一个事务中的队列都是同一个topic还是queue
 */
public class ActiveMQMsgForTxProducer extends BaseProducer<ActiveMQProducerModel, MsgFMessageTX> implements IMsgForTxProducerInner {

    private static final Logger logger = LoggerFactory.getLogger(ActiveMQMsgForTxProducer.class);

    /**
     * Per-thread map from subject to the ProducerModel holding that subject's transacted session.
     * getProducer creates it lazily and clearResources removes it, so a thread's transaction
     * covers every send made between those two points.
     */
    private static final ThreadLocal<ConcurrentMap<String, ProducerModel>> threadLocalSession = new ThreadLocal<ConcurrentMap<String, ProducerModel>>();

    /**
     * Every ProducerModel still open, across all threads and instances, mapped to its creation
     * time in milliseconds. The timeout scan reads it, and clearResources or the scan removes
     * entries. Keys compare by identity, since ProducerModel does not override equals.
     */
    private static final ConcurrentMap<ProducerModel, Long> producerModelManger = new ConcurrentHashMap<ProducerModel, Long>();
    // 判断是否使用
    private boolean used;

    // 定义事务超时时间
    private int sessionTimeOut = 300;

    /**
     * Single scheduler shared by all instances, created by checkSessionExecutor when the first
     * session is opened.
     */
    private static ScheduledExecutorService scheduleSessionExecutor = null;
    /**
     * Time to live in seconds, converted to milliseconds at send. The JMS value 0, meaning no
     * expiry, applies until a message sets liveTimes.
     */
    private long defaultLiveTime = 0l;
    /**
     * JMS priorities range from 0 to 9.
     */
    private int defaultPriority = Message.DEFAULT_PRIORITY;

    // 超时后的处理操作实现类
    private ITransactionCheckListener transactionCheckListener;

    public ActiveMQMsgForTxProducer(ActiveMQProducerModel model) {
        super(model);
    }

    /**
     * Rejects oneway mode, applies optional TTL and priority, runs the before hook, and sends with
     * PERSISTENT delivery inside the thread's transacted session, so consumers see nothing until
     * commit; it then records the message and runs the after hook. Client exceptions are rethrown
     * wrapped as MsgFrameClientException. Anything else, including a NumberFormatException from a
     * non-numeric liveTimes or priority, becomes RemoteException.
     */
    @Override
    public void send0(MsgFMessageTX txMessage, CompletionListener completionListener) throws MsgFrameClientException, RemoteException {
        SendMsgContext context = null;
        long startTime = 0l;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("开始发送事务消息发送,subject=" + txMessage.getSubject() + ",msg=" + txMessage.getMessage());
            }
            MsgFMessage message = txMessage.getMessage();
            // The check applies only when a send mode is given; a blank mode falls through to the
            // normal synchronous send.
            if (StringUtils.isNotBlank(message.getSendMode()) && SendMode.ONEWAY.getValue().equals(message.getSendMode())) {
                throw new MsgFrameClientException("send exception:Oneway delivery mode for activemq does not support temporarily");
            }

            if (StringUtils.isNotBlank(message.getLiveTimes())) {
                // Parsed as seconds; for example "30" becomes 30 × 1000 = 30000 ms in the send
                // call below.
                this.defaultLiveTime = Long.parseLong(message.getLiveTimes());
            }
            if (StringUtils.isNotBlank(message.getPriority())) {
                // JMS priorities run from 0 to 9; the parsed value is passed to the send without a
                // range check.
                this.defaultPriority = Integer.parseInt(message.getPriority());
            }
            if (hasSendMessageHook()) {
                context = new SendMsgContext();
                context.setBrokerAddr(getUrl());
                context.setMsg(message);
                context.setCenterCode(ContainerModel.getCfg().getName());
                context.setTxProducer(this);
                context.setQueue(getRealQueue());
                executeSendMessageHookBefore(context);
                // Timing starts after the before hook, so the hook's own cost is not part of
                // costTime.
                startTime = System.currentTimeMillis();
            }

            // 这里需要保证，1、在一个事务中的队列需要保证是同一个primary
            getProducer(txMessage).send(MessageCovertUtil.transActiveMQMessage(message), DeliveryMode.PERSISTENT, this.defaultPriority, this.defaultLiveTime * 1000);
            // The message is recorded on the session only after the send succeeds, so a failed
            // send leaves nothing for commit or the timeout task to report.
            if (logger.isDebugEnabled()) {
                logger.debug("事务消息发送成功,subject=" + txMessage.getSubject() + ",msg=" + txMessage.getMessage());
            }
            // 绑定参数
            setMessage(txMessage);

            if (hasSendMessageHook()) {
                context.setCostTime(System.currentTimeMillis() - startTime);
                // Replaces the configured broker URL with the remote transport address of the
                // session that actually carried the message, read from the entry getProducer
                // stored for this subject.
                context.setBrokerAddr(threadLocalSession.get().get(txMessage.getSubject()).getSession().getConnection().getTransport().getRemoteAddress());
                context.setSendSucess(true);
                context.setDestinationType(getModelInfo().getDestinationInfo().isQueueType() ? "queue" : "topic");
                executeSendMessageHookAfter(context);
            }
        } catch (MsgFrameClientException mfEx) {
            // context is null when no hook is registered or the failure happened before the hook
            // context was built, for example a bad liveTimes value, so the after hook is skipped
            // then.
            if (hasSendMessageHook() && context != null) {
                context.setCostTime(System.currentTimeMillis() - startTime);
                context.setSendSucess(false);
                context.setException(mfEx);
                context.setDestinationType(getModelInfo().getDestinationInfo().isQueueType() ? "queue" : "topic");
                executeSendMessageHookAfter(context);
            }
            throw new MsgFrameClientException(mfEx.getMessage(), mfEx);
        } catch (Exception e) {
            if (hasSendMessageHook() && context != null) {
                context.setCostTime(System.currentTimeMillis() - startTime);
                context.setSendSucess(false);
                context.setException(e);
                context.setDestinationType(getModelInfo().getDestinationInfo().isQueueType() ? "queue" : "topic");
                executeSendMessageHookAfter(context);
            }
            // Non-client failures, such as JMS errors from the connection, surface as
            // RemoteException carrying this producer's toString.
            throw new RemoteException("activemq网络错误" + this, e);
        }
    }

    /**
     * Looks up the producer for the message's real queue inside this thread's session for its
     * subject. On first use of a subject on this thread, it opens a new transacted session on the
     * model's connection, creates the producer and registers the session with the timeout scan.
     * Only then does it store the session, so a failure leaves no half-built entry. Later calls
     * with the same subject but another real queue add a producer to the same session, so all of
     * them commit together.
     */
    @SuppressWarnings("resource")
    private MessageProducer getProducer(MsgFMessageTX txMessage) throws RemoteException {
        String subject = txMessage.getSubject();
        // The map is created per thread on the first send and discarded by clearResources after
        // commit or rollback.
        if (null == threadLocalSession.get()) {
            threadLocalSession.set(new ConcurrentHashMap<String, ProducerModel>());
        }
        if (null == threadLocalSession.get().get(subject)) {
            ProducerModel producerModel = new ProducerModel();
            try {
                // With transacted set to true, JMS ignores the acknowledge mode argument, and the
                // session's work ends only by explicit commit or rollback.
                ActiveMQSession session = (ActiveMQSession) getModelInfo().getConnection().createSession(Boolean.TRUE, Session.AUTO_ACKNOWLEDGE);
                producerModel.setSession(session);
                // The destination kind comes from the message's isQueueType, so one real queue
                // name can address either a queue or a topic.
                MessageProducer producer = session.createProducer(txMessage.isQueueType() ? session.createQueue(txMessage.getRealQueue()) : session.createTopic(txMessage.getRealQueue()));
                producerModel.getLocalMessageProducers().put(txMessage.getRealQueue(), producer);
                // The timestamp is taken here, so the timeout counts from session creation rather
                // than from the last send.
                checkSessionExecutor(producerModel);
                threadLocalSession.get().put(subject, producerModel);
                return producer;
            } catch (Throwable e) {
                // A session opened before the failure is closed, as nothing tracks it.
                if (producerModel.getSession() != null) {
                    try {
                        producerModel.getSession().close();
                    } catch (Throwable closeEx) {
                        logger.error("关闭session异常", closeEx);
                    }
                }
                throw new RemoteException("activemq网络错误,创建生产者异常" + this.getModelInfo(), e);
            }
        }
        // Fast path for a subject already open on this thread.
        MessageProducer queueProducer = threadLocalSession.get().get(subject).getLocalMessageProducers().get(txMessage.getRealQueue());
        if (queueProducer != null) {
            return queueProducer;
        }
        try {
            Session session = threadLocalSession.get().get(subject).getSession();
            MessageProducer producer = session.createProducer(txMessage.isQueueType() ? session.createQueue(txMessage.getRealQueue()) : session.createTopic(txMessage.getRealQueue()));
            // putIfAbsent keeps whichever producer was stored first; if one was already there, it
            // is returned and the newly created one is not stored.
            MessageProducer preProducer = threadLocalSession.get().get(subject).getLocalMessageProducers().putIfAbsent(txMessage.getRealQueue(), producer);
            if (null == preProducer) {
                return producer;
            }
            return preProducer;
        } catch (Throwable e) {
            throw new RemoteException("activemq网络错误,创建生产者异常" + this.getModelInfo(), e);
        }
    }

    /**
     * Commits each subject's session in turn. A failure in one session does not stop the others,
     * so a transaction spanning several subjects can end partly committed. For a failed session,
     * every recorded message is passed to handleFailedMessages and logged. Returns true on every
     * path, and clearResources always runs, so the thread's next send opens a fresh session.
     */
    public boolean commit() throws MsgFrameClientException {
        try {
            if (threadLocalSession.get() != null) {
                for (Map.Entry<String, ProducerModel> proEntry : threadLocalSession.get().entrySet()) {
                    try {
                        if (logger.isDebugEnabled()) {
                            // Connection details are read here only when debug logging is on.
                            String tcpAdess = proEntry.getValue().getSession().getConnection().getTransport().getRemoteAddress();
                            String clientID = proEntry.getValue().getSession().getConnection().getClientID();
                            StringBuffer msg = new StringBuffer();
                            for (MsgFMessageTX tx : proEntry.getValue().getLocalMessages(proEntry.getKey())) {
                                msg.append("faileMessage=" + tx.getMessage().toString() + ";");
                            }
                            logger.debug("开始准备提交事务消息,连接地址=" + tcpAdess + ",clientID=" + clientID + ",msgBody=" + msg.toString());
                        }
                        proEntry.getValue().session.commit();
                    } catch (Throwable e) {
                        String tcpAdess = proEntry.getValue().getSession().getConnection().getTransport().getRemoteAddress();
                        String clientID = proEntry.getValue().getSession().getConnection().getClientID();
                        StringBuffer msg = new StringBuffer();
                        for (MsgFMessageTX tx : proEntry.getValue().getLocalMessages(proEntry.getKey())) {
                            this.handleFailedMessages(tx.getSubject(), tx.getMessage(), (Exception) e);
                            msg.append("faileMessage=" + tx.getMessage().toString() + ";");
                        }
                        logger.error("事务提交异常,连接地址=" + tcpAdess + ",clientID=" + clientID + ",msgBody=" + msg.toString());
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("处理事务提交异常消息消息出现异常", e);
            return true;
        } finally {
            clearResources();
        }
        return true;
    }

    /**
     * Rolls back every session for this thread and logs failures per session without stopping.
     * Always returns true and always clears resources. Unlike commit, messages from a failed
     * rollback are only logged, not passed to the failure handler.
     */
    public boolean rollback() throws MsgFrameClientException {
        try {
            if (threadLocalSession.get() != null) {
                for (Map.Entry<String, ProducerModel> proEntry : threadLocalSession.get().entrySet()) {
                    try {
                        proEntry.getValue().session.rollback();
                        if (logger.isDebugEnabled()) {
                            StringBuffer msg = new StringBuffer();
                            for (MsgFMessageTX tx : proEntry.getValue().getLocalMessages(proEntry.getKey())) {
                                msg.append("回滚消息RollbackMessage=" + tx.getMessage().toString() + ";");
                            }
                            logger.debug(msg.toString());
                        }
                    } catch (Throwable e) {
                        String tcpAdess = proEntry.getValue().getSession().getConnection().getTransport().getRemoteAddress();
                        String clientID = proEntry.getValue().getSession().getConnection().getClientID();
                        StringBuffer msg = new StringBuffer();
                        for (MsgFMessageTX tx : proEntry.getValue().getLocalMessages(proEntry.getKey())) {
                            msg.append("faileMessage=" + tx.getMessage().toString() + ";");
                        }
                        logger.error("事务回滚异常,连接地址=" + tcpAdess + ",clientID=" + clientID + ",msgBody=" + msg.toString());
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("处理事务回滚异常消息出现异常", e);
            return true;
        } finally {
            clearResources();
        }
        return true;
    }

    /**
     * Marks this instance unused, then closes all producers before any session. Next it closes
     * each session that is still open and drops each model from the timeout registry in a finally,
     * so the model is untracked even when close fails. Last, it removes the thread-local map so
     * the next send on this thread starts a new session.
     */
    @SuppressWarnings("resource")
    private void clearResources() {
        setUsed(Boolean.FALSE);
        if (null != threadLocalSession.get()) {
            for (Map.Entry<String, ProducerModel> producerModel : threadLocalSession.get().entrySet()) {
                for (Map.Entry<String, MessageProducer> producer : producerModel.getValue().localMessageProducers.entrySet()) {
                    try {
                        if (null != producer.getValue()) {
                            producer.getValue().close();
                        }
                    } catch (Throwable e) {
                        logger.error("关闭队列" + producer.getKey() + "的生产者异常", e);
                    }
                }

            }
        }

        if (null != threadLocalSession.get()) {
            for (Map.Entry<String, ProducerModel> producerModel : threadLocalSession.get().entrySet()) {
                try {
                    ActiveMQSession amqSession = producerModel.getValue().getSession();
                    // The timeout scan may already have closed this session.
                    if (!amqSession.isClosed()) {
                        amqSession.close();
                    }
                } catch (Throwable e) {
                    logger.error("关闭session异常", e);
                } finally {
                    producerModelManger.remove(producerModel.getValue());
                }
            }
        }

        threadLocalSession.remove();
    }

    /**
     * Hands a message from a failed commit to the producer exception class named in the
     * persistence configuration, obtained as a cached instance. Does nothing when no class is
     * configured. Any exception while loading or calling the class is logged and swallowed, so the
     * loop in commit continues with the next message.
     */
    private void handleFailedMessages(String subject, MsgFMessage message, Exception e) {
        Persistence persistence = ContainerModel.getCfg().getPersistence();
        String className = persistence != null && persistence.getExceptionPersistence() != null ? persistence.getExceptionPersistence().getProducerExceptionClass() : null;
        try {
        	if(StringUtils.isEmpty(className))
        		return;
        	logger.error("事务消息提交失败,开始调用错误处理接口，消息对象 " + message + " 接口名称" + className, e);
        	IExceptionPersitence exceptionPersitence = (IExceptionPersitence) ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
            SubjectModel subjectModel = ContainerModel.getInstance().findDestination(subject);
            String centerName = subjectModel.getDestination().getBelong();
            exceptionPersitence.processException(message, centerName, subject, e);
        } catch (Exception ex) {
            logger.error("生产端异常处理类配置错误" + className, ex);
        }
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * 绑定producer上的消息
     * 
     * @param msgFMessageTX
     * @throws Exception
     */
    private void setMessage(MsgFMessageTX msgFMessageTX) throws Exception {
        // Records the sent message on its subject's ProducerModel, under that subject; nothing is
        // recorded when this thread has no session mapped for the subject.
        if (logger.isDebugEnabled()) {
            logger.debug("开始保存事务消息到集合中...." + msgFMessageTX.getMessage().getMsgId());
        }
        if (null != threadLocalSession.get().get(msgFMessageTX.getSubject())) {
            threadLocalSession.get().get(msgFMessageTX.getSubject()).addLocalMessage(msgFMessageTX.getSubject(), msgFMessageTX);
        }
    }

    /**
     * Returns the messages this thread has sent on the subject in its current transaction. When
     * there are some, this is the model's live list; otherwise it is a new empty list, so callers
     * never get null.
     */
    public List<MsgFMessageTX> getMessage(String subject) throws Exception {
        if (threadLocalSession.get() != null && threadLocalSession.get().get(subject) != null) {
            return threadLocalSession.get().get(subject).getLocalMessages(subject);
        }
        return new ArrayList<MsgFMessageTX>();
    }

    /**
     * Holds one transacted session, the producers opened on it keyed by real queue, and the
     * messages sent through it keyed by subject. An instance belongs to one thread through
     * threadLocalSession. The timeout scan thread also reads it through producerModelManger, which
     * is why the collections are concurrent.
     */
    class ProducerModel {
        private ConcurrentMap<String, MessageProducer> localMessageProducers = new ConcurrentHashMap<String, MessageProducer>();
        private ActiveMQSession session;
        // 保存producer绑定的消息，用于在事务异常后获取当前的失败消息
        private ConcurrentHashMap<String, List<MsgFMessageTX>> localMessageMap = new ConcurrentHashMap<String, List<MsgFMessageTX>>();

        public ConcurrentMap<String, MessageProducer> getLocalMessageProducers() {
            return localMessageProducers;
        }

        public void setLocalMessageProducers(ConcurrentMap<String, MessageProducer> localMessageProducers) {
            this.localMessageProducers = localMessageProducers;
        }

        public ActiveMQSession getSession() {
            return session;
        }

        public void setSession(ActiveMQSession session) {
            this.session = session;
        }

        public void addLocalMessage(String subject, MsgFMessageTX txMessage) {
            if (localMessageMap.get(subject) != null) {
                localMessageMap.get(subject).add(txMessage);
            } else {
                // Copy-on-write, so the timeout task can read the list while this thread adds to it.
                List<MsgFMessageTX> exList = new CopyOnWriteArrayList<MsgFMessageTX>();
                exList.add(txMessage);
                localMessageMap.put(subject, exList);
            }
        }

        public List<MsgFMessageTX> getLocalMessages(String subject) {
            // The default list is not stored, so adding to it does not change the model.
            return localMessageMap.getOrDefault(subject, new ArrayList<MsgFMessageTX>());
        }

        public ConcurrentHashMap<String, List<MsgFMessageTX>> getLocalAllMessages() {
            return localMessageMap;
        }
    }

    /**
     * Registers the model with its creation time, then starts the shared scan lazily, first 5
     * seconds after creation and then every 15 seconds. The second null check inside the class
     * lock stops two threads that both saw null from each creating an executor. The scan task and
     * the listener belong to the instance whose call created the executor.
     */
    private void checkSessionExecutor(ProducerModel producerModel) {
        producerModelManger.put(producerModel, System.currentTimeMillis());
        if (scheduleSessionExecutor == null) {
            synchronized (ActiveMQMsgForTxProducer.class) {
                if (scheduleSessionExecutor == null) {
                    scheduleSessionExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("Check_SessionTimeOut_Tread_"));
                    scheduleSessionExecutor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            ckeckTimeOutSession();
                        }
                    }, 5l, 15l, TimeUnit.SECONDS);

                    // 初始化回调实现类，如果配置了才需要实例化，否则使用activeMQ的会话超时机制
                    initTransactionCheckListener();
                }
            }
        }
    }

    /**
     * Loads the listener class named in the persistence configuration, if any, through the cached
     * instance loader. Any failure is logged and leaves the listener null, in which case the scan
     * only untracks timed-out sessions.
     */
    private void initTransactionCheckListener() {

        Persistence persistence = ContainerModel.getCfg().getPersistence();
        if (persistence != null && persistence.getExceptionPersistence() != null && persistence.getExceptionPersistence().getTransactionCheckListener() != null) {
            try {
                transactionCheckListener = (ITransactionCheckListener) ObjectInstanceLoaderHelper.getCacheObjectByClassName(persistence.getExceptionPersistence().getTransactionCheckListener());
            } catch (ClassNotFoundException e) {
                logger.error("超时事务回查实现类找不到,请检查配置是否正确", e);
            } catch (InstantiationException e) {
                logger.error("反射实例化回调实现类出现异常,请检查配置是否正确", e);
            } catch (Throwable e) {
                logger.error("初始化回调实现类出现异常,请检查配置是否正确", e);
            }
        }
    }

    /**
     * Checks every registered session and logs each one older than sessionTimeOut seconds, with
     * its messages. With a listener, the listener's verdict commits or rolls back the session; its
     * producers and the session are then closed and it is untracked. Without one, the session is
     * only untracked. Age is whole seconds by integer division: 300999 ms gives 300, not yet over
     * the 300-second limit, while 301000 ms gives 301 and times out.
     */
    private void ckeckTimeOutSession() {
        for (Map.Entry<ProducerModel, Long> producerModel : producerModelManger.entrySet()) {
            long existTimes = (System.currentTimeMillis() - producerModel.getValue()) / 1000;
            if (existTimes > sessionTimeOut) {
                logger.error("检测到有超时未处理的会话信息.....");
                StringBuffer msg = new StringBuffer();
                List<MsgFMessageTX> txMsgs = null;

                // 遍历会话所绑定的消息
                for (Map.Entry<String, List<MsgFMessageTX>> tx : producerModel.getKey().getLocalAllMessages().entrySet()) {
                    // Each model records messages only under the subject it was stored for, so
                    // this loop sees at most one list; txMsgs stays null if nothing was recorded
                    // yet.
                    txMsgs = tx.getValue();
                    for (MsgFMessageTX msgFMessageTX : txMsgs) {
                        msg.append("会话超时对应的消息Message=" + msgFMessageTX.getMessage() + ";");
                    }
                }
                
                if (transactionCheckListener != null) {
                    // 进入外部回查操作
                    ActiveMQSession session = producerModel.getKey().getSession();

                    try {
                        // A session the owning thread has already closed through commit or
                        // rollback is skipped here.
                        if (!session.isClosed()) {
                            // 判断提交还是回滚操作
                            if (checkTransState(txMsgs)) {
                                session.commit();
                            } else {
                                session.rollback();
                            }
                        }
                    } catch (Throwable e) {
                        logger.error("超时会话回滚异常.....");
                    }

                    // 关闭producer
                    for (Map.Entry<String, MessageProducer> pr : producerModel.getKey().getLocalMessageProducers().entrySet()) {
                        try {
                            pr.getValue().close();
                        } catch (Throwable e) {
                            logger.error("关闭队列" + pr.getKey() + "的生产者异常", e);
                        }
                    }

                    try {
                        if (!session.isClosed()) {
                            session.close();
                        }
                    } catch (Throwable e) {
                        logger.error("关闭session异常", e);
                    } finally {
                        // Untracking in finally means a session whose close throws is not examined
                        // again on every 15-second run.
                        producerModelManger.remove(producerModel.getKey());
                    }
                } else {
                    // 没有配置，直接移除
                    producerModelManger.remove(producerModel.getKey());
                }

                logger.error(msg.toString());
            }
        }
    }

    /**
     * Returns true only when the listener answers COMMIT. ROLLBACK, UNKNOW, an exception from the
     * listener, or a null state (the switch throws NullPointerException, which is caught below)
     * all give false, so the scan rolls back. txMsgs can be null when the session never recorded a
     * message.
     */
    private boolean checkTransState(List<MsgFMessageTX> txMsgs) {
        boolean transState = false;
        
        if(transactionCheckListener != null){
            try{
                TransactionCheckState state = transactionCheckListener.checkTransactionState(txMsgs);
                switch (state){
                    case COMMIT:
                        transState = true;
                        break;
                    case ROLLBACK:
                        transState = false;
                        break;
                    case UNKNOW:
                        transState = false;
                        break;
                }
            }catch(Throwable e){
                logger.error("业务回查超时事务时出现异常",e);
            }
        }
        
        return transState;
    }
}
