/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com;

import com.seldetia.platform.applicationblocks.com.queries.CfgQuery;
import com.seldetia.platform.applicationblocks.commons.Action;
import com.seldetia.platform.applicationblocks.commons.broker.EventReceivingBrokerService;
import com.seldetia.platform.applicationblocks.commons.broker.MessageFilter;
import com.seldetia.platform.commons.protocol.Message;
import com.seldetia.platform.commons.protocol.Protocol;
import com.seldetia.platform.commons.protocol.ProtocolException;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConfServiceFactory {

	private static final int ANSWER_TIMEOUT = 10;

	public static IConfService createConfService(Protocol protocol, EventReceivingBrokerService broker) {
		ConfService service = new ConfService(protocol, broker);
		broker.register(service, new MessageFilter(protocol.getProtocolId()));
		return service;
	}

	public static void releaseConfService(IConfService service) {
		ConfService confService = (ConfService) service;
		confService.broker.unregister(confService);
	}

	/**
	 * Matches each answer the broker hands on to its query by the query's ReferenceID.
	 */
	private static class ConfService implements IConfService, Action<Message> {

		private final AtomicInteger lastReferenceId = new AtomicInteger();

		private final Map<Integer, BlockingQueue<Message>> waiting = new ConcurrentHashMap<Integer, BlockingQueue<Message>>();

		private final Protocol protocol;

		private final EventReceivingBrokerService broker;

		ConfService(Protocol protocol, EventReceivingBrokerService broker) {
			this.protocol = protocol;
			this.broker = broker;
		}

		@Override
		public Protocol getProtocol() {
			return protocol;
		}

		@Override
		public <T> T retrieveObject(Class<T> type, CfgQuery query) throws ProtocolException {
			Integer referenceId = lastReferenceId.incrementAndGet();
			BlockingQueue<Message> answer = new LinkedBlockingQueue<Message>();
			waiting.put(referenceId, answer);
			query.setMessageAttribute("ReferenceID", referenceId);
			try {
				protocol.send(query);
				Message message = answer.poll(ANSWER_TIMEOUT, TimeUnit.SECONDS);
				if (message == null) {
					throw new ProtocolException("no answer to " + query, null);
				}
				return type.cast(message.getMessageAttribute("Object"));
			} catch (InterruptedException e) {
				throw new ProtocolException("interrupted waiting for " + query, e);
			} finally {
				waiting.remove(referenceId);
			}
		}

		@Override
		public void handle(Message message) {
			BlockingQueue<Message> answer = waiting.get(message.getMessageAttribute("ReferenceID"));
			if (answer != null) {
				answer.offer(message);
			}
		}
	}
}
