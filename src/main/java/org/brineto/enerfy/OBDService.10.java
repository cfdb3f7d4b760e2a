package org.brineto.enerfy;
import android.app.Service;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import java.util.Date;

public class OBDService extends Service {
	
	private class ForegroundMsgHandler extends Handler {
		private volatile boolean mPendingUpload;
		public ForegroundMsgHandler() {
			super();
		}
		@Override
		public void handleMessage(Message msg) {
			// 10: broadcast break, 14: startup countdown
			if (msg.what == 10) {
				doBroadcastBreak();
			}
			if (msg.what == 14) {
				updateStartupCountdown();
			}
		}
		
		private void doBroadcastBreak() {
			if (mLastBreakTime == 0) { 
				return; // only if in break.
			}
			Date now = new Date();
			int secsElapsed = (int)(SystemClock.elapsedRealtime() / 1000 - mLastBreakTime);
			if (secsElapsed <= mBreakWithinSeconds / 1000) { 
				int breakTimerSecs = mBreakWithinSeconds / 1000 - secsElapsed;
				broadcastBreak(mLastBreakRule, breakTimerSecs);
			}
			// re-schedule every second
			mFgMsgHandler.removeMessages(10);
			mFgMsgHandler.sendEmptyMessageDelayed(10, 1000);
		}
	}
	
	public enum DeviceMode {
		Obd, NonObd, Electric, BTDeviceNonObd;
		public static DeviceMode fromInteger(int n) {
			switch(n) {
				case 0:
					return Obd;
				case 1:
					return  NonObd;
				case 2:
					return Electric;
				case 3:
					return BTDeviceNonObd;
				default:
					return Obd;
			}
		}
	}
	
	public enum UploadStatus { 
		Start, Stop, Progress;
		public static UploadStatus valueOf(int n) {
			UploadStatus [] vals = UploadStatus.values();
			if (n < 0 || n >= vals.length) {
				return Start;
			} else {
				return vals[n];
			}
		}
	}
	
	/* //////////////////////////////////////////////////////////////////////////////
	 * 
	 *  
	 * Counters and Statistics
	 * 
	 * 
	 *   ////////////////////////////////////////////////////////////////////////////
	 */

	public class OBDParamValue {
		boolean resetNextTime;
		int cumCount;
		int cumValue;
	}

	/* //////////////////////////////////////////////////////////////////////////////
	 * 
	 *  
	 * Bind with caller (activity)
	 * 
	 * 
	 *   ////////////////////////////////////////////////////////////////////////////
	 */

	public class LocalBinder extends Binder {
		public OBDService getService() {
			return OBDService.this;
		}
	}

	public enum ObdServiceMode {
		Stopped, BackgroundStarted, BackgroundAutoConnect60, ForegroundStarted, ForegroundAutoConnect60, ObdStarted
	};
	public enum StartObdMode {
		Default, Force, Pairing, Restart, Startup;
		public static StartObdMode fromInteger(int n) {
			switch(n) {
				case 0 : return Default;
				case 1 : return Force;
				case 2 : return Pairing;
				case 3 : return Restart;
				case 4 : return Startup;
				default : return Default;
			}
		}
	}
	
	public enum BreakRuleType {
		
		NoBreak(0), LostConnection(1), IdleExceeded(2), ZeroExceeded(3), SameRpmExceeded(4), SameSpot(5), Startup(100); 
		private int numVal;

		BreakRuleType(int numVal) {
			this.numVal = numVal;
		}

		public int getNumVal() {
			return numVal;
		}

		public static BreakRuleType valueOf(int n) {
			BreakRuleType [] vals = BreakRuleType.values();
			if (n < 0 || n >= vals.length) {
				return NoBreak;
			} else {
				return vals[n];
			}
		}
	}
	
	private double mLastBreakTime;
	private BreakRuleType mLastBreakRule;
	private int mBreakWithinSeconds;
	private ForegroundMsgHandler mFgMsgHandler;
}
