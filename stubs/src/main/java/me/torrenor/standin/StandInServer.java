// Stand-in for the SDK's servers (outside parts, not available here): starts the IM relay stand-in and the
// HTTP API stand-in on loopback ports, as one process. The SDK finds them through its settings.
package me.torrenor.standin;

import com.solrofen.im.relay.RelayServer;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    /** Starts both servers; args: [httpPort [relayPort]], 0 takes a free port. */
    public static ApiServer start(int httpPort, int relayPort) throws Exception {
        RelayServer relay = new RelayServer(relayPort);
        relay.start();
        ApiServer api = new ApiServer(InetAddress.getLoopbackAddress().getHostAddress(), relay.getPort());
        api.start(httpPort);
        // A user's relay login binds its session for the HTTP API, and group messages reach the API's members.
        relay.setSessionCheck((user, session) -> {
            if (session.isEmpty()) {
                return false;
            }
            api.bindSession(session, user);
            return true;
        });
        relay.setGroupMembers(api::groupMembers);
        // A one-to-one call's scene is told to the other party of its room.
        api.callMembers = relay::callMembers;
        // A member who hangs up his IM group call leaves the group's call on the API.
        relay.setGroupCallLeft(api::leaveCall);
        // Messages for a user wait in the API's store, which the SDK pulls after login (msg_snap), until he
        // confirms or pulls them; one that his online SDK did not confirm is sent to him again.
        relay.setMessageStore(api::keepMessage);
        relay.setReceived(api::received);
        relay.setUnconfirmed(api::unconfirmed);
        // The API's notices reach online users live through the relay (in order, outside the API's
        // lock), and relay messages and notices share one id sequence, as the SDK tells them apart by id.
        relay.setUuids(api::nextId);
        ExecutorService notices = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "notices");
            t.setDaemon(true);
            return t;
        });
        api.noticeListener = (id, from, to, content, time) -> notices.execute(() -> relay.notice(id, from, to, content, time));
        // Room messages go out on a thread of their own: the API holds its lock while it tells of them.
        api.roomListener = (room, body) -> new Thread(() -> relay.roomMessage(room, "/v5/live/sysmessage", body)).start();
        System.out.println("stand-in server: http://127.0.0.1:" + api.getPort() + " relay 127.0.0.1:" + relay.getPort());
        return api;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 7300, args.length > 1 ? Integer.parseInt(args[1]) : 7301);
        new CountDownLatch(1).await();
    }
}
