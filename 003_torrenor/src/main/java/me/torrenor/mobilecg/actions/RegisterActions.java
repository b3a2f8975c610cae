package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.Intent;

import me.torrenor.mobilecg.MessageService;
import me.torrenor.mobilecg.actions.interfaces.IRegisterActions;
import me.torrenor.mobilecg.database.entity.CGUser;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.PushHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;

public class RegisterActions implements IRegisterActions {
    private Context context_;
    private RegisterActions(Context context) {
        context_ = context;
        init_();
    }
    
    /**
     * Returns a new instance on every call, not a shared one.
     */
    public static RegisterActions getInstance_(Context context) {
        return new RegisterActions(context);
    }
    
    
    public IDBHandler dbHandler;
    public INetHandler netHandler;
    IConfig configHandler;
    private void init_() {
    	dbHandler = DBHandler.getInstance_(context_);
    	netHandler = NetHandler.getInstance_(context_);
    	// The net handler is replaced by the wrapper returned here, so every later netHandler call
    	// goes through it.
    	netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
    	configHandler = ConfigHandler.getInstance_(context_);
    }
    
    
    
    
    @Override
    public void handleLoginFromThirdPartener(String thirdUserId, String sessionId,
    		String nickname, String avatar) {
    	// The third-party id serves as both the uid and the third id, and the phone code is fixed
    	// to "0086".
    	configHandler.setUid(thirdUserId);
    	configHandler.setThirdId(thirdUserId);
    	configHandler.setNickname(nickname);
    	configHandler.setAvatarUrl(avatar);
    	configHandler.setSessionId(sessionId);
    	configHandler.setLoginSuccess(true);
    	configHandler.setPhoneCode("0086");
        // The config is filled in first, so the user record, the net init, the push setup and the
        // started service all see the new session.
        dbHandler.addCGUser(new CGUser(thirdUserId, configHandler.getAppId(), sessionId, nickname, avatar));
        netHandler.init(sessionId,"");
        PushHandler.getInstance_(context_).initPushProvider();
        Intent serviceIntent = new Intent(context_, MessageService.class);
        context_.startService(serviceIntent);
    }
}
