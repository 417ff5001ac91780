/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.protocol;

import com.seldetia.platform.applicationblocks.commons.broker.EventReceivingBrokerService;
import com.seldetia.platform.applicationblocks.commons.protocols.FaultToleranceMode;
import com.seldetia.platform.applicationblocks.commons.protocols.ProtocolConfiguration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * A TCP channel to a server that carries serialized messages. Received messages go to the
 * receiver. With warm standby a lost channel (not one closed by close()) is opened again on the
 * other of the primary and warm-standby URIs, up to the configured attempts, the configured
 * timeout apart.
 */
public class Protocol {

	private static Logger logger = Logger.getLogger(Protocol.class);

	private static final AtomicInteger lastProtocolId = new AtomicInteger();

	private static final int CONNECT_TIMEOUT = 3000;

	private final int protocolId = lastProtocolId.incrementAndGet();

	private final ProtocolConfiguration configuration;

	private final List<ChannelListener> listeners;

	private volatile Endpoint endpoint;

	private volatile ChannelState state = ChannelState.Closed;

	private volatile EventReceivingBrokerService receiver;

	private Socket socket;

	private ObjectOutputStream output;

	protected Protocol(ProtocolConfiguration configuration, List<ChannelListener> listeners) {
		this.configuration = configuration;
		this.listeners = listeners;
		this.endpoint = new Endpoint(configuration.getUri());
	}

	public int getProtocolId() {
		return protocolId;
	}

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public ChannelState getState() {
		return state;
	}

	public void setReceiver(EventReceivingBrokerService receiver) {
		this.receiver = receiver;
	}

	/**
	 * Opens the channel to the current endpoint, and waits for it.
	 */
	public void open() throws ProtocolException {
		connect(endpoint.getUri());
	}

	/**
	 * Opens the channel on another thread; a failure goes the way of a lost channel.
	 */
	public void beginOpen() {
		start("open", new Runnable() {
			@Override
			public void run() {
				try {
					open();
				} catch (ProtocolException e) {
					fireError(e);
					reopen();
				}
			}
		});
	}

	public void close() {
		Socket closed;
		synchronized (this) {
			closed = socket;
			socket = null;
			if (closed == null) {
				return;
			}
			state = ChannelState.Closed;
		}
		closeQuietly(closed);
		fireClosed();
	}

	public synchronized void send(Message message) throws ProtocolException {
		if (state != ChannelState.Opened) {
			throw new ProtocolException("channel is not opened: " + endpoint.getUri(), null);
		}
		try {
			output.writeObject(message);
			output.reset();
			output.flush();
		} catch (IOException e) {
			throw new ProtocolException("can not send " + message.messageName(), e);
		}
	}

	private void connect(URI uri) throws ProtocolException {
		state = ChannelState.Opening;
		Socket opened = new Socket();
		ObjectInputStream input;
		try {
			opened.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT);
			ObjectOutputStream out = new ObjectOutputStream(opened.getOutputStream());
			out.flush();
			input = new ObjectInputStream(opened.getInputStream());
			synchronized (this) {
				socket = opened;
				output = out;
				endpoint = new Endpoint(uri);
				state = ChannelState.Opened;
			}
		} catch (IOException e) {
			closeQuietly(opened);
			state = ChannelState.Closed;
			throw new ProtocolException("can not open channel to " + uri, e);
		}
		fireOpened();
		read(opened, input);
	}

	private void read(final Socket opened, final ObjectInputStream input) {
		start("reader", new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Message message = (Message) input.readObject();
						EventReceivingBrokerService broker = receiver;
						if (broker != null) {
							broker.receive(protocolId, message);
						}
					}
				} catch (Exception e) {
					boolean lost;
					synchronized (Protocol.this) {
						lost = socket == opened;
						if (lost) {
							socket = null;
							state = ChannelState.Closed;
						}
					}
					closeQuietly(opened);
					if (lost) {
						logger.info("channel to " + endpoint.getUri() + " is lost");
						fireClosed();
						reopen();
					}
				}
			}
		});
	}

	private void reopen() {
		if (configuration.getFaultTolerance() != FaultToleranceMode.WarmStandby) {
			return;
		}
		URI uri = endpoint.getUri();
		for (int attempt = 0; attempt < configuration.getWarmStandbyAttempts(); attempt++) {
			uri = uri.equals(configuration.getUri()) ? configuration.getWarmStandbyUri() : configuration.getUri();
			try {
				if (attempt > 0) {
					Thread.sleep(configuration.getWarmStandbyTimeout());
				}
				logger.info("warm standby: opening channel to " + uri);
				connect(uri);
				return;
			} catch (ProtocolException e) {
				fireError(e);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void fireOpened() {
		for (ChannelListener listener : listeners) {
			listener.onChannelOpened(new EventObject(this));
		}
	}

	private void fireClosed() {
		for (ChannelListener listener : listeners) {
			listener.onChannelClosed(new ChannelClosedEvent(this));
		}
	}

	private void fireError(Exception cause) {
		for (ChannelListener listener : listeners) {
			listener.onChannelError(new ChannelErrorEvent(this, cause));
		}
	}

	private void start(String name, Runnable task) {
		Thread thread = new Thread(task, "protocol-" + protocolId + "-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(Socket closed) {
		try {
			closed.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
