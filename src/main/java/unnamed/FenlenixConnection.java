package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * The client API for sending and receiving messages from the server. This API
 * offers functionality similar to JSR-120.
 *
 */
public class FenlenixConnection implements MessageConnection {

    /**
     * Receives connection status events; null means events are dropped by notifyEvent.
     */
    private ConnectionListener eventListener;

    /**
     * Listener set by the application.
     */
    private MessageListener messageListener = null;

    /**
     * The default destination address. If set, the connection is used for
     * point-to-point sending only; receiving and listeners are refused. If
     * null, sending a message fails unless it already has an address set.
     */
    public String destination = null;

    /**
     * Configuration settings: defaults, loaded configuration and the
     * properties given to the constructor.
     */
    private final Hashtable settings = new Hashtable();

    /**
     * Registration data like nickname, sender id and password. This field's
     * value is kept in the outgoing storage.
     */
    private final Hashtable appParams = new Hashtable();

    /**
     * The inbox used by this connection. This field is null if the connection
     * was opened without an inbox.
     */
    private Inbox inbox;

    /**
     * The incoming message persistent storage.
     */
    private MessageQueue inboxStorage;

    /**
     * The outgoing message storage unit. Never null, even in case of
     * point-to-point connections.
     */
    private Mailbox outbox;

    /**
     * The persistent storage used for storing the configuration parameters and
     * the outgoing message storage.
     */
    private MessageQueue storage;

    /**
     * The high level communication protocol to use when connecting.
     */
    private Connection transport;

    /**
     * Set to true after close().
     */
    private boolean closed = false;

    /**
     * True while the connection is started.
     */
    private boolean started = false;

    /**
     * Only the first element is applied when sending; a null array or null first slot sends the
     * message unchanged.
     */
    private MessageTransformer[] filters;
    /**
     * Local message counter passed to generateId; seeded from the outgoing storage's last id on open,
     * so IDs continue across restarts.
     */
    private int sequence = 0;

    /**
     * True if received messages are acknowledged automatically.
     */
    private boolean autoAcknowledge = true;

    /**
     * True if the outgoing and incoming storage should be cleared. This is set
     * when the storage is new or when the v-resetdb setting is true.
     */
    private boolean reset;

    /**
     * Bytes sent by this connection.
     */
    private int sentBytes = 0;

    /**
     * Bytes received by this connection.
     */
    private int receivedBytes = 0;

    /**
     * True if this instance uses an inbox for incoming messages.
     */
    private boolean receiving;

    /**
     * When true, every sent message is forced to binary format.
     */
    private boolean autoReceipt = false;

    /**
     * Shared instance raised before each message is queued in the outbox.
     */
    private final AppException outboxEvent =
            new AppException(4, "Outbox has messages");

    /**
     * Set once the transport has been created and connected; later starts reuse that transport.
     */
    private boolean registered = false;

    /**
     * Timestamp of when this connection was created. This is not saved in the
     * database.
     */
    private long createdTime = System.currentTimeMillis();

    /**
     * A message held back to be returned by the next receive.
     */
    private Message pendingMessage;

    /**
     * Opens with an empty property table, so v-appid must come from defaults or loaded
     * configuration or init fails.
     */
    public FenlenixConnection() throws ProtocolException, IOException {
        super();
        init(new Hashtable(), true);
    }

    public FenlenixConnection(Hashtable table) throws ProtocolException, IOException {
        super();
        init(table, true);
    }

    /**
     * Any type other than text or binary is rejected with C:NOTSUP; a null type throws
     * NullPointerException.
     */
    public Message newMessage(String type) throws IllegalArgumentException {
        ClientMessage message;
        if (type.equals(MessageConnection.TEXT_MESSAGE)) {
            message = new TextMessageImpl();
        } else if (type.equals(MessageConnection.BINARY_MESSAGE)) {
            message = new PayloadMessage();
        } else {
            throw new IllegalArgumentException("C:NOTSUP");
        }
        message.setSession(this);
        return message;
    }

    public Message newMessage(String type, String address) {
        Message m = newMessage(type);
        m.setAddress(address);
        return m;
    }

    /**
     * Starting an already started connection is a no-op, but stopping one that is started throws
     * C:ISTATE; the transport is created only on the first call and needs v-nickname in the
     * registration data.
     */
    public void setStarted(boolean start) throws IOException, ProtocolException {
        checkOpen();

        // Check that we are not already started.
        synchronized (this) {
            if (started) {
                if (start) {
                    return;
                }
                throw new ProtocolException("C:ISTATE");
            }
        }

        if (!registered) {
            if (appParams.get("v-nickname") == null) {
                throw new ProtocolException("C:NONICK");
            }
            createTransport(true);
            transport.connect(this);
            registered = true;
        }

        // The flag reaches the transport: true starts its background worker, false does one
        // connect, flush and disconnect cycle.
        transport.send(start);
        started = start;
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }

        started = false;
        transport.close();
    }

    public Mailbox getOutbox() {
        return outbox;
    }

    public Inbox getInbox() {
        return inbox;
    }

    /**
     * Synchronized so the sequence increment and outbox order stay consistent across threads.
     */
    public synchronized void send(Message message)
            throws IOException {

        checkOpen();

        if (message.getAddress() == null) {
            // There is no destination address. This will
            // succeed only for point-to-point connections.
            if (destination == null) {
                throw new IOException("C:NODEST");
            }

            // This is point-to-point. Set the default address.
            message.setAddress(destination);
        }

        if (autoReceipt) {
            // Force the binary format when enabled.
            ((ClientMessage) message).setBinary(true);
        }

        try {
            // Encode the message.
            ProtocolMessage e = MessageConverter.toEncoded(((ClientMessage) message));

            // Generate the ID.
            e.generateId(true, ((ClientMessage) message).isRetain(), sequence++);

            // Apply client filters if needed. Allow only one filter.
            if (filters != null && filters[0] != null) {
                e = filters[0].transform(e);
            }

            // The event is raised before the message is queued, so a listener sees it even if
            // queuing fails.
            notifyEvent(outboxEvent);

            outbox.send(e);


        } catch (ProtocolException pe) {
            throw new IOException(pe.getMessage());
        }

    }

    public Message receive() throws IOException, InterruptedIOException {
        return receiveWithTimeout(Integer.MAX_VALUE);
    }

    /**
     * Point-to-point connections never receive. A held-back message is returned before the inbox
     * is read, whatever the timeout.
     */
    public Message receiveWithTimeout(int timeout)
            throws IOException, InterruptedIOException {

        if (destination != null) {
            throw new IOException("C:CTCONN");
        }

        if (pendingMessage != null) {
            Message pending = pendingMessage;
            pendingMessage = null;
            return pending;
        }

        ProtocolMessage bm;
        try {
            // With no inbox, when the connection was opened without receiving, this throws
            // NullPointerException.
            bm = inbox.receive(timeout);
        } catch (ProtocolException pe) {
            throw new IOException(pe.getMessage());
        }

        if (bm == null) {
            // Nothing was received. In case of close, raise an
            // exception, otherwise just return null.
            if (closed) {

                throw new InterruptedIOException("C:ISTATE");
            } else {

                return null;
            }
        }

        try {
            ClientMessage vm = MessageConverter.fromEncoded(bm);

            vm.setSession(this);

            // Acknowledgement happens before the receipt, so the receipt is sent only after the
            // original has been acknowledged.
            if (isAutoAcknowledge()) {
                vm.send(true);
            }

            // Send the receipt if needed.
            if (vm.isEncrypted()) {
                sendReceipt(vm);


            }
            return vm;
        } catch (ProtocolException pe) {
            throw new IOException(pe.getMessage());
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        if (destination != null) {
            // I'm sending point-to-point, so I'm not listening.
            throw new IOException("C:CTCONN");
        }
        messageListener = listener;
    }

    public MessageListener getMessageListener() {
        return messageListener;
    }

    /**
     * Messages are never split, so this always reports one segment.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    /**
     * Stops the transport before closing storage so the worker does not touch a closed outbox;
     * closed is set only if every step succeeds, so a failed close can be retried.
     */
    public synchronized void close() throws IOException {

        if (closed) {
            return;
        }

        try {
            stop();


            outbox.close();


            if (destination == null) {
                inbox.close();


            }
        } catch (ProtocolException pe) {
            throw new IOException(pe.getMessage());
        }

        closed = true;
    }

    /**
     * Defaults go in first; loaded configuration and then constructor properties overwrite them in
     * init.
     */
    private void initDefaults() {
        settings.put("v-transport", "http");
        settings.put("v-sec", "false");
        settings.put("v-dbdriver", "persistent");
        settings.put("v-domain", ".messaging.example");
        settings.put("v-registry", "registry");
        settings.put("v-resetdb", "false");
    }

    /**
     * Order matters: settings must be complete before openStorage reads v-dbname and v-dbdriver,
     * and storage must be open before the stored v-transport can override the setting.
     */
    private void init(Hashtable props, boolean inbox) throws ProtocolException,
            IOException {

        Object s;
        receiving = inbox;

        initDefaults();
        Util.loadConfig(null, settings);
        Util.putAll(props, settings);

        // v-appid is a mandatory param.
        if (settings.get("v-appid") == null
                || "".equals(settings.get("v-appid"))) {
            throw new ProtocolException("C:NOINIT");
        }

        openStorage();

        if ((s = appParams.get("v-transport")) != null) {
            settings.put("v-transport", s);
        }

        String nn, pw, org, sender;
        nn = (String) settings.get("v-nickname");
        pw = (String) settings.get("v-password");

        if (nn != null && pw != null) {
            org = (String) settings.get("v-org");
            sender = (String) settings.get("v-sender");
            if (org != null) {
                // Organisation-qualified nickname, e.g. org "acme" and nickname "bob" give
                // "acme|bob"; register applies the same rule.
                nn = org + '|' + nn;
            }

            // With no sender id, the server is contacted during construction, so constructing the
            // connection can block on the network.
            if (sender == null) {
                // Authenticate and get a new sender ID.
                registerWithServer(nn, pw, null, true);
            } else {
                appParams.put("v-nickname", nn);
                appParams.put("v-sender", sender);
                // Only the hash of the password is stored, as registerWithServer does.
                appParams.put("v-password", "" + Util.hash(pw));
                saveAppParameters();
            }
        }
    }

    /**
     * The storage name defaults to the application id. Names other than persistent or volatile are
     * used as a class name as given.
     */
    private void openStorage() throws ProtocolException {
        if (settings.get("v-dbname") == null) {
            settings.put("v-dbname", settings.get("v-appid"));
        }
        String resetSetting = (String) settings.get("v-resetdb");
        String storageName = (String) settings.get("v-dbname");

        String driver = (String) settings.get("v-dbdriver");
        if (driver.equals("persistent")) {
            driver = "fenlenix.client.api.storage.pers.PersistentStorage";
        } else if (driver.equals("volatile")) {
            driver = "fenlenix.client.api.storage.mem.MemoryStorage";
        }

        storage = (MessageQueue) Util.createInstance(driver);
        // Outgoing and incoming stores differ only by the Out or In part of the name, e.g. vendor
        // + "Out" + "app1".
        storage.setName(Util.vendor + "Out" + storageName);
        outbox = new Mailbox(storage, this);

        // The outbox is reset as the settings ask; a new outbox then resets the inbox too.
        reset = resetSetting.equals("true");
        outbox.open(reset);
        if (storage.isNew()) {
            reset = true;
        } else {
            // Otherwise take the reset flag from the settings.
            reset = resetSetting.equals("true");
        }

        if (receiving) {
            inboxStorage = (MessageQueue) Util.createInstance(driver);
            inboxStorage.setName(Util.vendor + "In" + storageName);

            inbox = new Inbox(inboxStorage, this);
            inbox.open(reset);
        }

        // Read the last sequence number and use it as local ID.
        sequence = readLastSequence() + 1;

        // Read all the registration data in appParams.
        storage.read(appParams);

    }

    public Hashtable getSettings() {
        return settings;
    }

    public Hashtable getAppParams() {
        return appParams;
    }

    public void saveAppParameters() {
        if (appParams == null) {
            return;
        }

        try {
            storage.write(appParams);
        } catch (ProtocolException pe) {
            Util.log(-2, "MessageConnection", "saveAppParameters", pe);
        }
    }

    public boolean isAutoAcknowledge() {
        return autoAcknowledge;
    }

    /**
     * An empty outgoing store also counts as a reset, so the server is told rst=true on connect.
     */
    public boolean needsReset() {
        // Reset when flagged or when the outgoing storage is empty.
        return reset || storage.isEmpty();
    }

    /**
     * A listener added after the transport is open is sent the connected and authenticated events
     * straight away so it can catch up.
     */
    public void setEventListener(ConnectionListener listener) {
        eventListener = listener;

        // See if we already have these just for immediate notification.
        if (listener != null && transport != null) {
            if (transport.isOpen()) {
                notifyEvent(new AppException(1));
                notifyEvent(new AppException(2));
            }
        }
    }

    public void notifyEvent(AppException ev) {
        ConnectionListener listener = eventListener;
        if (listener != null) {
            listener.onEvent(this, ev);
        }
    }

    public int getSentBytes() {
        return sentBytes;
    }

    public int getReceivedBytes() {
        return receivedBytes;
    }

    public void setAutoReceipt(boolean enable) {
        autoReceipt = enable;
    }

    public void addSentBytes(int s) {
        sentBytes += s;
    }

    public void addReceivedBytes(int r) {
        receivedBytes += r;
    }

    public boolean hasNoDestination() {
        return destination == null;
    }

    public String getNickname() {
        return (String) appParams.get("v-nickname");
    }

    /**
     * Removing the old sender id before registering means a failed registration leaves no stale id
     * in the registration data.
     */
    public void register(String nn, String pw, Hashtable userInfo, boolean regmode)
            throws ProtocolException, IOException {

        String org = (String) settings.get("v-org");
        if (org != null) {
            nn = org + '|' + nn;
        }
        appParams.remove("v-sender");
        registerWithServer(nn, pw, userInfo, regmode);
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new EOFException("C:ISTATE");
        }
    }

    private int readLastSequence() throws ProtocolException {
        String lastId = storage.getLastId();
        if (lastId == null) {
            return -1;
        }

        // The last id is expected to hold six leading characters followed by the number; a shorter
        // or non-numeric id throws.
        return Integer.parseInt(lastId.substring(6));
    }

    private void sendReceipt(Message original) throws IOException {
        ClientMessage m = (ClientMessage) newMessage(MessageConnection.TEXT_MESSAGE);
        m.setAddress(original.getAddress());

        String subject = ((ClientMessage) original).getSubject();
        m.setProperty("v-receipt", subject);
        send(m);
    }

    /**
     * Sid is needed only when v-host is unset; it must then hold at least eight characters.
     * Example: sender "12345678xyz" gives host "a123n45678".
     */
    private void createTransport(boolean gateway)
            throws ProtocolException, IOException {

        boolean secure = "true".equals(settings.get("v-sec"));
        String host = (String) settings.get("v-host");
        String clname = (String) settings.get("v-transport");
        String sid = (String) appParams.get("v-sender");

        if (clname.equals("http")) {
            clname = "fenlenix.client.api.transport.http.HttpTransport";
        } else if (clname.equals("socket")) {
            clname = "fenlenix.client.api.transport.tcp.TcpTransport";
        }

        if (host == null) {
            // Derive the host name from the sender id.
            host = "a" + sid.substring(0, 3) + "n" + sid.substring(3, 8);
            settings.put("v-host", host);
        }

        transport = (Connection) Util.createInstance(clname);
        transport.setSecure(secure);
    }

    private void registerWithServer(String nn, String pw, Hashtable params, boolean active)
            throws ProtocolException, IOException {

        RegistrationClient regClient = new RegistrationClient();

        regClient.open((String) settings.get("v-registry"),
                (String) settings.get("v-domain"),
                (String) settings.get("v-regport"),
                "true".equals(settings.get("v-regsec")));

        if (params == null) {
            params = new Hashtable();
        }

        String sid;
        if (active) {
            sid = regClient.register(nn, pw, params);
        } else {
            sid = regClient.reregister(nn, pw);
        }

        appParams.put("v-nickname", nn);
        appParams.put("v-sender", sid);
        // Only the hash of the password is stored, not the plain text.
        appParams.put("v-password", "" + Util.hash(pw));
        saveAppParameters();
    }
}
