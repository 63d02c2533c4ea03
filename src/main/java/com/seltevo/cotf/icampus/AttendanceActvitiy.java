package com.seltevo.cotf.icampus;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.idl.face.platform.utils.FileUtils;
import com.google.gson.Gson;
import com.seltevo.cotf.icampus.bean.AttendanceUser;
import com.seltevo.cotf.icampus.bean.User;
import com.seltevo.cotf.icampus.db.DBManager;
import com.seltevo.cotf.icampus.util.Base64Util;
import com.seltevo.cotf.icampus.util.HYConfig;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Moves attendance records from the local database into a Redis list, repeating every 5 seconds.
 * Each record's local row and photo file are deleted only after its push succeeds.
 */
public class AttendanceActvitiy extends NetworkActivity {
	private String TAG = getClass().getSimpleName();
	private static String   JEDIS_IP       ;
	private static int      JEDIS_PORT     = 60379;
	private static String   JEDIS_PASSWORD = "YOUR_REDIS_PASSWORD";
	private static int      dbIndex        = 1;
	private        Jedis    jedis          ;
	private        boolean  isConnected    ;
	private        ExecutorService executorCache;
	private static final String redis_key = "atten-photo-queue";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The upload loop starts only for a host containing this domain. Otherwise executorCache
		// stays null and pushRedis returns at once.
		if(!TextUtils.isEmpty(HYConfig.DEFAULT_HOST) && HYConfig.DEFAULT_HOST.contains("attendance.campus.example")){
			JEDIS_IP = HYConfig.DEFAULT_HOST.substring("http://".length());
			Log.d(TAG, "  onCreate => JEDIS_IP = " + JEDIS_IP);
			DBManager.getInstance().init(this);
			// One thread, so the close queued by onDestroy runs after a running pass, not beside it.
			executorCache = Executors.newSingleThreadExecutor();
			pushRedis();
		}
	}

	/**
	 * Message 0 starts the next pass. Passes run on the executor, but their 5-second spacing is
	 * timed on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0 ){
				pushRedis();
			}
		}
	};
	//每次lpush一个值之后，就清除该值对应的本地库信息、照片
	private void lpushValue(User user){
		Log.d(TAG, " lpushValue  1");
		if(user == null)return;
		Log.d(TAG, " lpushValue  2");
		// When not connected the record is left in the local database, so the next pass picks it
		// up again.
		if(jedis == null || !isConnected)return;
		Log.d(TAG, " lpushValue  3");
		try{
			String userCard       = user.userCard;
			String userName       = user.userName ;
			String photo          = Base64Util.bitmapToBase64(BitmapFactory.decodeFile(user.userPic));
			Log.d(TAG, " lpushValue  1 base64 = " + photo);
			long   attenTime      = user.cTime         ;
			String attenScore     = user.similarity    ;
			String attenLiveness  = user.liveness      ;
			int    attenMask      = user.faceType      ;
			String attenDeviceID  = user.deviceUUID    ;
			AttendanceUser attendanceUser = new AttendanceUser(userCard, userName, photo,
					attenTime, attenScore, attenLiveness, attenMask, attenDeviceID);
			String atten_json = new Gson().toJson(attendanceUser);
			
			Log.d(TAG, " lpushValue  json = " + atten_json);
			Log.d(TAG, " lpushValue  4");
			if(jedis != null && isConnected){
				Log.d(TAG, " lpushValue  5");
				// The push comes before the delete. If lpush throws, the catch below skips the
				// delete and the record is retried later.
				jedis.lpush(redis_key, atten_json);
				deleteAttendanceInfo(user);
			}
			Log.d(TAG, " lpushValue  6");
		}catch (Exception e){
			// Failures are caught per user, so one bad record does not stop the rest of the list. A
			// broken connection ends the pass, and the next pass reconnects.
			if(e instanceof JedisConnectionException)isConnected = false;
			Log.d(TAG, " lpushValue  Exception e = " + e);
		}
	}

	private void deleteAttendanceInfo(User user) {
		boolean deleteDBResult = DBManager.getInstance().deleteUser(user.userId);
		boolean deletePicResult = FileUtils.deleteFileIfExist(user.userPic);
		Log.d(TAG, " deleteAttendanceInfo deleteDBResult = " + deleteDBResult + "  deletePicResult = " + deletePicResult);
	}

	/**
	 * One pass connects if needed and pushes every queued user. Every path then schedules the next
	 * pass 5000 ms later.
	 */
	private void pushRedis() {
		Log.d(TAG, " pushRedis 1 ");
		if(executorCache == null || executorCache.isShutdown())return;
		executorCache.submit(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, " pushRedis 2 ");
				if(jedis == null || !isConnected){
					Log.d(TAG, " pushRedis 3 ");
					connectRedis();
				}
				Log.d(TAG, " pushRedis 4 ");
				if(jedis == null || !isConnected){
					Log.d(TAG, " pushRedis 5 ");
					handler.sendEmptyMessageDelayed(0, 5 * 1000);
					return;
				}
				Log.d(TAG, " pushRedis 6 ");
				List<User> userList = DBManager.getInstance().queryUser();
				Log.d(TAG, " pushRedis 7 ");
				if(userList == null || userList.size() == 0){
					handler.sendEmptyMessageDelayed(0, 5 * 1000);
					Log.d(TAG, " pushRedis 8 ");
					return;
				}
				Log.d(TAG, " pushRedis 9 ");
				for(User user : userList){
					Log.d(TAG, " pushRedis 10 ");
					lpushValue(user);
				}
				Log.d(TAG, " pushRedis 11 ");
				handler.sendEmptyMessageDelayed(0, 5 * 1000);
			}
		});

	}

	private void connectRedis(){
		Log.d(TAG, " connectRedis  1  ");
		try{
			// A connection left by a refused AUTH or a broken push is closed before it is replaced.
			if(jedis != null)jedis.close();
			jedis = new Jedis(JEDIS_IP, JEDIS_PORT);

			// isConnected becomes true only on an "OK" reply to AUTH. Otherwise the next pass
			// builds a new connection.
			String result = jedis.auth(JEDIS_PASSWORD);
			if(TextUtils.equals(result, "OK")){
				isConnected = true;
				Log.d(TAG, " connectRedis  2  ");
				jedis.select(dbIndex);
			}
			Log.d(TAG, " connectRedis 3 ");
		}catch (Exception e){
			// Clearing both fields makes the next pass reconnect from scratch. The socket is closed
			// first; close() closes it even when it throws.
			try{ if(jedis != null)jedis.close(); }catch (Exception closeError){}
			jedis = null;
			isConnected = false;
			Log.d(TAG, " connectRedis  4  e = " + e);
		}
	}

	@Override
	protected void onDestroy() {
		disconnectRedis();
		// The queued close still runs; a pass still running ends the 5-second chain, as pushRedis
		// returns once the executor is shut down. Removing pending messages stops the rest.
		if(executorCache != null)executorCache.shutdown();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void disconnectRedis() {
		Log.d(TAG, " disconnectRedis 1 ");
		if(jedis == null)return;
		Log.d(TAG, " disconnectRedis 2 ");
		try{
			if(executorCache != null){
				executorCache.execute(new Runnable() {
					@Override
					public void run() {
						// The close is queued on the executor, so its network I/O stays off the
						// main thread. A pass before it may have cleared the connection; a broken
						// one still closes its socket when close() throws.
						try{ if(jedis != null)jedis.close(); }catch (Exception closeError){}
						jedis = null;
						isConnected = false;
						Log.d(TAG, " disconnectRedis 3 ");
					}
				});
			}

		}catch (Exception e){
			Log.d(TAG, " disconnectRedis 4 ");
		}

	}
}
