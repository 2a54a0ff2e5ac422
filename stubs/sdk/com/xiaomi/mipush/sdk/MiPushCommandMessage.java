// Stand-in for the Xiaomi Push SDK class com.xiaomi.mipush.sdk.MiPushCommandMessage (the SDK is not
// served by any registry here): the result of a command such as "register", as handed to
// PushMessageReceiver.onCommandResult.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mCommand;
	private final ArrayList<String> mArguments;
	private final long mResultCode;
	private final String mReason;

	public MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason) {
		mCommand = command;
		mArguments = arguments == null ? null : new ArrayList<String>(arguments);
		mResultCode = resultCode;
		mReason = reason;
	}

	public String getCommand() {
		return mCommand;
	}

	/** For "register", the registration id first. */
	public List<String> getCommandArguments() {
		return mArguments;
	}

	/** 0 on success. */
	public long getResultCode() {
		return mResultCode;
	}

	public String getReason() {
		return mReason;
	}
}
