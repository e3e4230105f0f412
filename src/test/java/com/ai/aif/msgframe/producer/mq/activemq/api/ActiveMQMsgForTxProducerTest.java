/*
 * Tests the transactional ActiveMQ producer against a non-persistent broker in this JVM, whose
 * plugin can refuse a chosen number of commits. One producer and one consumer on its queue are
 * shared by all tests. Each test therefore commits or rolls back what it buffers and expects the
 * queue to end empty. Records go into static lists because the instances that receive handler,
 * listener and hook calls are not the one JUnit runs the test on.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMessageHook;
import com.ai.aif.msgframe.common.hook.SendMsgContext;
import com.ai.aif.msgframe.common.interfaces.ITransactionCheckListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.producer.mq.BaseProducerModel.Broker;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;
import com.asiainfo.msgframe.Cfg;
import com.asiainfo.msgframe.Persistence;

import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.TransactionId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against a real broker in this JVM. The class is also the exception handler, the transaction
 * check listener and the send hook: the test config names it, and it records what it is given.
 */
public class ActiveMQMsgForTxProducerTest implements IExceptionPersitence, ITransactionCheckListener, SendMessageHook {

	private static final String SUBJECT = "order";
	private static final String QUEUE = "order.queue";
	private static final List<String> failedMessages = new CopyOnWriteArrayList<String>();
	private static final List<String> checkedMessages = new CopyOnWriteArrayList<String>();
	private static final List<SendMsgContext> hookedBefore = new CopyOnWriteArrayList<SendMsgContext>();
	private static final List<SendMsgContext> hookedAfter = new CopyOnWriteArrayList<SendMsgContext>();
	/**
	 * Commits the broker plugin still has to refuse; each commit attempt takes one off while the
	 * count is above zero.
	 */
	private static final AtomicInteger commitsToRefuse = new AtomicInteger();
	private static BrokerService broker;
	private static ActiveMQMsgForTxProducer producer;
	private static MessageConsumer consumer;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("localhost");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setPlugins(new org.apache.activemq.broker.BrokerPlugin[] { next -> new BrokerFilter(next) {
			@Override
			public void commitTransaction(ConnectionContext context, TransactionId xid, boolean onePhase) throws Exception {
				// getAndUpdate returns the old count and lowers it without going below zero. With
				// the count at 1, the first commit is refused and leaves 0, and later commits
				// pass.
				if (commitsToRefuse.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
					throw new JMSException("commit refused");
				}
				super.commitTransaction(context, xid, onePhase);
			}
		} });
		broker.start();
		// create=false makes the vm transport join the broker started above instead of creating
		// another.
		ActiveMQProducerModel model = model("vm://localhost?create=false");
		producer = new ActiveMQMsgForTxProducer(model);
		producer.registerSendMessageHook(new ActiveMQMsgForTxProducerTest());
		// A non-transacted, auto-acknowledging consumer on the model's shared connection, so each
		// message it receives is acknowledged as it is taken.
		consumer = model.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQQueue(QUEUE));
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	public void commitDeliversTheTransactionsMessages() throws Exception {
		MsgFMessage first = new MsgFMessage("first");
		first.setPriority("7");
		first.setLiveTimes("60");
		// send0 only buffers: getMessage reports both messages under the subject, and the consumer
		// gets nothing within 300 ms.
		producer.send0(tx(first), null);
		producer.send0(tx(new MsgFMessage("second")), null);
		assertEquals(2, producer.getMessage(SUBJECT).size());
		assertNull(consumer.receive(300));

		// Commit delivers the buffered messages in send order and empties the subject's list.
		producer.commit();
		assertTrue(producer.getMessage(SUBJECT).isEmpty());
		Message received = consumer.receive(2000);
		assertEquals("first", ((TextMessage) received).getText());
		// Priority "7" becomes JMS priority 7. Live time "60", in seconds, becomes an expiration
		// 60000 ms after the send timestamp.
		assertEquals(7, received.getJMSPriority());
		assertEquals(received.getJMSTimestamp() + 60000, received.getJMSExpiration());
		assertEquals("second", ((TextMessage) consumer.receive(2000)).getText());
	}

	@Test
	public void rollbackDeliversNothing() throws Exception {
		producer.send0(tx(new MsgFMessage("rolled back")), null);
		// Rollback drops the buffered message, so the list is empty and nothing arrives.
		producer.rollback();
		assertTrue(producer.getMessage(SUBJECT).isEmpty());
		assertNull(consumer.receive(300));
	}

	@Test
	public void refusedSendsKeepTheirErrorWithAHookRegistered() throws Exception {
		MsgFMessage oneway = new MsgFMessage("oneway");
		// A oneway send mode is refused inside a transaction with MsgFrameClientException. Both
		// refusals here must reach the caller with their own type even though a hook is
		// registered.
		oneway.setSendMode(SendMode.ONEWAY.getValue());
		try {
			producer.send0(tx(oneway), null);
			fail();
		} catch (MsgFrameClientException expected) {
		}
		MsgFMessage badLiveTime = new MsgFMessage("bad live time");
		// "soon" fails number parsing; the NumberFormatException reaches the caller as the cause
		// of a RemoteException.
		badLiveTime.setLiveTimes("soon");
		try {
			producer.send0(tx(badLiveTime), null);
			fail();
		} catch (RemoteException expected) {
			assertTrue(expected.getCause() instanceof NumberFormatException);
		}
	}

	@Test
	public void refusedCommitHandsEachMessageToTheExceptionHandler() throws Exception {
		// The list is static and shared, so it is cleared before this test counts.
		failedMessages.clear();
		producer.send0(tx(new MsgFMessage("a")), null);
		producer.send0(tx(new MsgFMessage("b")), null);
		// One refused commit: commit still returns true, and each of the two messages goes to
		// processException as subject, config center name and body, in send order. Nothing is
		// delivered.
		commitsToRefuse.set(1);
		assertTrue(producer.commit());
		assertEquals("[order/center-a/a, order/center-a/b]", failedMessages.toString());
		assertNull(consumer.receive(300));

		// With no persistence configured, one subject's refused commit leaves the other's to go on.
		Field persistence = Cfg.class.getDeclaredField("persistence");
		// Reflection nulls the shared config's persistence so that no exception handler is
		// configured. The finally puts it back for later tests, since the config is a singleton.
		persistence.setAccessible(true);
		Persistence configured = ContainerModel.getCfg().getPersistence();
		persistence.set(ContainerModel.getCfg(), null);
		try {
			producer.send0(tx(new MsgFMessage("c")), null);
			// Buffered under a second subject, invoice, on the same queue, so the commit covers
			// two subjects.
			producer.send0(new MsgFMessageTX("invoice", QUEUE, true, new MsgFMessage("d")), null);
			// Only the first commit attempt is refused, so exactly one of the two messages arrives
			// and the queue is empty afterwards.
			commitsToRefuse.set(1);
			assertTrue(producer.commit());
		} finally {
			persistence.set(ContainerModel.getCfg(), configured);
		}
		assertNotNull(consumer.receive(2000));
		assertNull(consumer.receive(300));
	}

	@Test
	public void timedOutSessionsAreSettledAsTheListenerAnswers() throws Exception {
		// Setting the private session timeout to 0 lets the producer treat each open session as
		// timed out without waiting; the finally sets it back to 300.
		Field sessionTimeOut = ActiveMQMsgForTxProducer.class.getDeclaredField("sessionTimeOut");
		sessionTimeOut.setAccessible(true);
		sessionTimeOut.set(producer, 0);
		try {
			checkedMessages.clear();
			// Each thread leaves its own session open, one message in each.
			for (String body : new String[] { "commit", "rollback" }) {
				// Each sender thread buffers one message and ends without commit or rollback,
				// leaving one open session per thread. join makes the two sends run one after the
				// other.
				Thread sender = new Thread(() -> {
					try {
						producer.send0(tx(new MsgFMessage(body)), null);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				});
				sender.start();
				sender.join();
			}
			// Polls up to 250 times at 100 ms, about 25 seconds, for the background check to ask
			// the listener about both sessions.
			for (int i = 0; i < 250 && checkedMessages.size() < 2; i++) {
				Thread.sleep(100);
			}
		} finally {
			sessionTimeOut.set(producer, 300);
		}
		// The listener answers COMMIT for the session holding "commit" and ROLLBACK for the other,
		// so only "commit" arrives.
		assertEquals(2, checkedMessages.size());
		assertEquals("commit", ((TextMessage) consumer.receive(2000)).getText());
		assertNull(consumer.receive(300));
	}

	@Test
	public void hooksSeeEachSendWithItsOutcome() throws Exception {
		hookedBefore.clear();
		hookedAfter.clear();
		producer.send0(tx(new MsgFMessage("hooked")), null);
		// Rolled back so that nothing is left on the queue; the hook records come from the send
		// itself.
		producer.rollback();
		assertEquals("hooked", hookedBefore.get(0).getMsg().getBody());
		// The after-hook context carries the success flag, this producer as the transactional
		// producer, the center code, the queue and "queue" as the destination type.
		SendMsgContext sent = hookedAfter.get(0);
		assertTrue(sent.isSendSucess());
		assertSame(producer, sent.getTxProducer());
		assertEquals("center", sent.getCenterCode());
		assertEquals(QUEUE, sent.getQueue());
		assertEquals("queue", sent.getDestinationType());

		// No broker is named nobroker and create=false forbids making one, so the connection
		// fails.
		ActiveMQMsgForTxProducer unreachable = new ActiveMQMsgForTxProducer(model("vm://nobroker?create=false"));
		unreachable.registerSendMessageHook(this);
		try {
			unreachable.send0(tx(new MsgFMessage("lost")), null);
			fail();
		} catch (RemoteException expected) {
		}
		// The second after-hook record, after the one from this test's first send: the failure is
		// marked unsuccessful and the exception is kept.
		SendMsgContext failed = hookedAfter.get(1);
		assertFalse(failed.isSendSucess());
		assertNotNull(failed.getException());
	}

	/**
	 * Builds a queue model for the url; user and password stay null.
	 */
	private static ActiveMQProducerModel model(String url) {
		ActiveMQProducerModel model = new ActiveMQProducerModel();
		model.setBroker(new Broker(url));
		model.setRealQueue(QUEUE);
		model.setDestinationInfo(new ActiveMQProducerModel.DestinationInfo(true));
		return model;
	}

	/**
	 * Wraps a message for the order subject on the test queue as a queue destination.
	 */
	private static MsgFMessageTX tx(MsgFMessage message) {
		return new MsgFMessageTX(SUBJECT, QUEUE, true, message);
	}

	@Override
	public void processException(MsgFMessage message, String centerName, String subject, Exception e) {
		// Recorded as subject/center/body, the form the refused-commit test compares.
		failedMessages.add(subject + "/" + centerName + "/" + message.getBody());
	}

	@Override
	public TransactionCheckState checkTransactionState(List<MsgFMessageTX> messages) {
		// Only the first message decides: a body of "commit" commits the session, and any other
		// body rolls it back. An empty list would throw IndexOutOfBoundsException here.
		String body = messages.get(0).getMessage().getBody();
		checkedMessages.add(body);
		return "commit".equals(body) ? TransactionCheckState.COMMIT : TransactionCheckState.ROLLBACK;
	}

	@Override
	public void sendMessageBefore(SendMsgContext context) {
		// The context object itself is kept, so the producer's later changes to it show in the
		// record.
		hookedBefore.add(context);
	}

	@Override
	public void sendMessageAfter(SendMsgContext context) {
		hookedAfter.add(context);
	}
}
