// Stand-in for the IM client library com.solrofen.im (outside code, not available here): the entry
// point that hands out the library's services. One per process; all services share one connection
// to the message server (Link).
package com.solrofen.im;

public class UserAgentProxy {
    private static UserAgentProxy instance;

    final Link link = new Link(this);
    final UserService userService = new UserService(this);
    final ConnectService connectService = new ConnectService(this);
    final CallService callService = new CallService(this);
    final MessageService messageService = new MessageService(this);
    final MediaService mediaService = new MediaService(this);
    final GenericMessageManager genericMessageManager = new GenericMessageManager(this);

    volatile String version = "";
    volatile String userAgent = "";
    volatile int cpuCapacity;

    private UserAgentProxy() {
    }

    public static synchronized UserAgentProxy getInstance() {
        if (instance == null) {
            instance = new UserAgentProxy();
        }
        return instance;
    }

    /**
     * keepAlive (0 starts a keep-alive process, -2 not), pidPath and packageName concern a
     * separate keep-alive process, which this stand-in does not have.
     */
    public boolean init(String version, String userAgent, int cpuCapacity, int keepAlive, String pidPath,
                        String packageName) {
        this.version = version;
        this.userAgent = userAgent;
        this.cpuCapacity = cpuCapacity;
        return true;
    }

    /** Logs each frame sent to and received from the relay (android.util.Log, tag "im"). */
    public void setLogEnable(boolean enable) {
        Link.logEnable = enable;
    }

    public UserService getUserService() {
        return userService;
    }

    public ConnectService getConnectService() {
        return connectService;
    }

    public CallService getCallService() {
        return callService;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public MediaService getMediaService() {
        return mediaService;
    }

    public GenericMessageManager getGenericMessageManager() {
        return genericMessageManager;
    }
}
