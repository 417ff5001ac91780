/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.commons.broker;

import com.seldetia.platform.applicationblocks.commons.Action;
import com.seldetia.platform.commons.protocol.Message;
import com.seldetia.platform.commons.threading.SingleThreadInvoker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The receiver of protocols: hands each received message to the handlers whose filter matches its
 * protocol, on the invoker's thread.
 */
public class EventReceivingBrokerService {

	private static Logger logger = Logger.getLogger(EventReceivingBrokerService.class);

	private final SingleThreadInvoker invoker;

	private final Map<Action<Message>, MessageFilter> handlers = new ConcurrentHashMap<Action<Message>, MessageFilter>();

	public EventReceivingBrokerService(SingleThreadInvoker invoker) {
		this.invoker = invoker;
	}

	public void register(Action<Message> handler, MessageFilter filter) {
		handlers.put(handler, filter);
	}

	public void unregister(Action<Message> handler) {
		handlers.remove(handler);
	}

	public void receive(final int protocolId, final Message message) {
		invoker.invoke(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<Action<Message>, MessageFilter> entry : handlers.entrySet()) {
					if (entry.getValue().isMatched(protocolId)) {
						try {
							entry.getKey().handle(message);
						} catch (RuntimeException e) {
							logger.error("handler failed on " + message.messageName(), e);
						}
					}
				}
			}
		});
	}
}
