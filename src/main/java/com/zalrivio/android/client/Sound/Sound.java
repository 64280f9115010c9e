/*
 * Plays background music and sound effects through Android MediaPlayer objects held by one shared
 * instance, and drives the vibrator. Background music uses a single player that is prepared
 * asynchronously. A busy flag is set before prepareAsync and cleared by the prepared listener,
 * muteBGM, stopBGM or deactivate, and while it is set new tracks are refused. Numbered effects use
 * a pool of three players, each with its own busy flag, while path-based effects get a new player
 * on every call. Volumes come from Option.sharedOption percentages scaled to the 0–1 range.
 */
package com.zalrivio.android.client.Sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.utils.IMath;
import com.zalrivio.android.igame.view.IEngine;

/**
 * 音声の再生・管理を行うクラス。現在はBGM1個+効果音3個を同時再生できる
 * @see	<code>MediaPlayer</code>
 */
public class Sound {
	/**
	 * Track ids double as file names, because playBGM formats the id with two digits: 0 loads
	 * datas/sounds/00.mp3 and 31 loads 31.mp3.
	 */
	public static final short	BGM_TITLE		=  0;
	public static final short	BGM_HUMAN_0		= 10;
	public static final short	BGM_HUMAN_1		= 11;
	public static final short	BGM_NOA_0		= 20;
	public static final short	BGM_NOA_1		= 21;
	public static final short	BGM_DEMON_0		= 30;
	public static final short	BGM_DEMON_1		= 31;
	public static final short	BGM_VICTORY		= 40;
	public static final short	BGM_DEFEAT		= 41;

	/**
	 * Effect ids are formatted with three digits, so EFFECT_MENU_BUTTON loads
	 * datas/sounds/002.wav.
	 */
	public static final short	EFFECT_MENU_OPEN	= 0;
	public static final short	EFFECT_MENU_BUTTON	= 2;

	/**
	 * Size of the effect pool; when every slot is playing or preparing, a numbered effect is
	 * dropped.
	 */
	private static final int	MAX_EFFECT_PLAYER	= 3;

	/**
	 * Created when the class loads; because the constructor is private, this is the only instance
	 * that code outside the class can reach.
	 */
	public static Sound	sharedSound	= new Sound();

	/**
	 * True from prepareAsync until the player reports prepared or playback is stopped; while it is
	 * set, playBGM refuses a new track.
	 */
	private boolean			_bgmPrepareFlag;
	/**
	 * Id of the current track, or -1 when none is set; playBGM compares against it to choose
	 * between only updating looping and loading a new file.
	 */
	private int				_bgm		= -1;
	private MediaPlayer		_bgmPlayer	= new MediaPlayer();
	private MediaPlayer[]	_effectPlayers;
	/**
	 * Per-slot counterpart of _bgmPrepareFlag, so that a slot still preparing is not picked again
	 * before it starts.
	 */
	private boolean[]		_prepareFlags;

	/**
	 * コンストラクター。BGMと効果音の音声起動時の挙動を決めるリスナーの設定を行う。
	 * プログラム内でのインスタンス生成を抑止したいため、コンストラクターはprivateにしてある
	 */
	private Sound() {
		// BGMプレーヤーに準備完了時の挙動の設定
		_bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The track starts as soon as asynchronous preparation finishes, unless deactivate or a
		// stop cleared the busy flag meanwhile, and the busy flag is cleared so the next playBGM
		// is accepted.
		_bgmPlayer.setOnPreparedListener(
				new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						if (_bgmPrepareFlag) {
							mp.start();
						}
						_bgmPrepareFlag = false;
					}
				}
			);

		_effectPlayers	= new MediaPlayer[MAX_EFFECT_PLAYER];
		_prepareFlags	= new boolean[MAX_EFFECT_PLAYER];
		for (int i = 0; i < MAX_EFFECT_PLAYER; i++) {
			_effectPlayers[i] = new MediaPlayer();
			_effectPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Each slot gets its own listener, which starts the clip and frees that slot's busy
			// flag once preparation completes.
			switch (i) {
			case 0:
				_effectPlayers[0].setOnPreparedListener(
						new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								_prepareFlags[0] = false;
							}
						}
					);
				break;

			case 1:
				_effectPlayers[1].setOnPreparedListener(
						new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								_prepareFlags[1] = false;
							}
						}
					);
				break;

			case 2:
				_effectPlayers[2].setOnPreparedListener(
						new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								_prepareFlags[2] = false;
							}
						}
					);
				break;

			case 3:
				_effectPlayers[3].setOnPreparedListener(
						new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								_prepareFlags[3] = false;
							}
						}
					);
				break;
			}
		}
	}

	/**
	 * BGMの音量を指定する。音量は着信など外的要因による音量の大小ではなく、
	 * オプションで現在設定している値である
	 */
	public void bgmVolumeChanged() {
		// Only a playing track can change volume in place. A setting of 0 stops the track but
		// keeps _bgm and looping, so when the setting is raised later the player is not playing
		// and activate restarts the same track. Example: bgmVolume 50 gives setVolume(0.5, 0.5).
		if (_bgmPlayer.isPlaying()) {
			float volume = ((float)Option.sharedOption.bgmVolume / 100.0f);
			
			if (volume == 0.0f) {
				this.muteBGM();
			} else {
				_bgmPlayer.setVolume(volume, volume);
			}
		} else {
			this.activate();
		}
	}

	/**
	 * BGMの再生・管理を復帰させる
	 */
	public void activate() {
		// Restarts only a looping track that is not playing, which is the state left by deactivate
		// or muteBGM. stopBGM resets _bgm to -1, so the id is saved first and playBGM then takes
		// the load-new-track branch.
		if (_bgmPlayer.isPlaying() == false &&
			_bgmPlayer.isLooping() == true) {
			int	bgm;

			bgm = _bgm;
			this.stopBGM();
			this.playBGM(bgm, true);
		}
	}

	/**
	 * BGMの再生・管理を休止させる
	 */
	public void deactivate() {
		// Clearing the flag keeps a later playBGM from being rejected and keeps a track that is
		// still being prepared from starting.
		_bgmPrepareFlag = false;
		if (_bgmPlayer.isPlaying()) {
			_bgmPlayer.stop();
		}

		for (int i = 0; i < MAX_EFFECT_PLAYER; i++) {
			if (_effectPlayers[i].isPlaying()) {
				_effectPlayers[i].stop();
			}

			_prepareFlags[i] = false;
		}
	}

	/**
	 * BGMを指定したID・繰り返し有無で再生する
	 * @param bgmSnd	<code>int</code> [IN] BGMのID。本クラスの定数より選択することを想定
	 * @param loop		<code>boolean</code> [IN] BGMを繰り返し再生するか（trueで繰り返し）
	 */
	public void playBGM(int bgmSnd, boolean loop) {
		if (_bgmPrepareFlag) {
			// 準備中は新たなBGMを受け付けない
			Log.e("Sound", "Too frequently");
		} else if (_bgm == bgmSnd) {
			// Same track requested: nothing is reloaded and only the looping mode is adjusted.
			if (loop != _bgmPlayer.isLooping()) {
				_bgmPlayer.setLooping(loop);
			}
		} else {
			// BGMを変更する場合
			_bgm = bgmSnd;
			
			float volume = ((float)Option.sharedOption.bgmVolume / 100.0f);
			String	file = FileSupport.existingResourcePath(String.format("datas/sounds/%02d.mp3", bgmSnd));
			try {
				if (file.startsWith("assets://")) {
					Context context = IEngine.application.getApplicationContext();
					AssetFileDescriptor ad = context.getAssets().openFd(file.substring("assets://".length()));

					// reset returns the player to the idle state, which setDataSource needs after
					// earlier use.
					_bgmPlayer.reset();
					_bgmPlayer.setDataSource(ad.getFileDescriptor(), ad.getStartOffset(), ad.getLength());
					ad.close();
				} else {
					_bgmPlayer.reset();
					_bgmPlayer.setDataSource(file);
				}
			} catch(Exception e) {
				// On a failed load the id is cleared, so a later request for the same track
				// reloads it. The settings and prepareAsync below still run, and an
				// IllegalStateException from prepareAsync clears the busy flag.
				_bgm = -1;
				e.printStackTrace();
				Log.e("Sound", e.toString(), e);
			}

			_bgmPlayer.setLooping(loop);
			_bgmPlayer.setVolume(volume, volume);
			
			try {
				// The flag is set before prepareAsync so that the prepared listener sees it and
				// starts playback.
				_bgmPrepareFlag = true;
				_bgmPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				_bgmPrepareFlag = false;
				Log.e("Sound", e.toString(), e);
			}
		}
	}

	/**
	 * BGMの再生を一時停止する
	 */
	private void muteBGM() {
		// Stops without clearing _bgm, so activate can resume the same track.
		_bgmPrepareFlag = false;
		_bgmPlayer.stop();
	}
	
	/**
	 * BGMの再生を停止・終了する
	 */
	public void stopBGM() {
		// Clearing _bgm makes the next playBGM load the file even for the same id.
		_bgmPrepareFlag = false;
		_bgmPlayer.stop();
		_bgm = -1;
	}

	/**
	 * 指定した種族のゲーム内BGMを再生する。ゲーム内BGMのパターンが2種類あり、
	 * どちらを再生するかはランダム
	 * @param race	<code>int</code> [IN] プレーヤーが選択した種族のID
	 */
	public void playGameBGM(int race) {
		// Example: race 2 gives 30, and adding the random value gives 30 or 31.
		int bgm = 10 + 10 * race;
		bgm += IMath.randomWithRange(0, 1);
		this.playBGM(bgm, true);
	}

	/**
	 * 効果音を再生する。そのときの効果音への音量設定が適用される
	 * @param file	<code>String</code> [IN] 再生する効果音ファイルの場所
	 */
	public void playEffect(String file) {
		float volume = ((float)Option.sharedOption.effectVolume / 100.0f);

		MediaPlayer	player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			Context context = IEngine.application.getApplicationContext();
			AssetFileDescriptor ad = context.getAssets().openFd(file.substring("assets://".length()));
			player.setDataSource(ad.getFileDescriptor(), ad.getStartOffset(), ad.getLength());
			ad.close();
			player.setVolume(volume, volume);
			player.setOnPreparedListener(
					new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							mp.start();
						}
					}
				);
			player.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					}
				);
			player.prepareAsync();
		} catch(Exception e) {
			player.release();
			Log.e("Sound", e.toString(), e);
		}
	}

	/**
	 * 効果音を再生する。そのときの効果音への音量設定が適用される
	 * @param effSnd	<code>int</code> [IN] 再生する効果音のID。本クラスの定数より選択することを想定
	 * @param demping	<code>float</code> [IN] 再生する効果音音量に適用される減衰率（1で減衰なし）
	 */
	public void playEffect(int effSnd, float demping) {
		float volume = ((float)Option.sharedOption.effectVolume / 100.0f);
		String file = FileSupport.existingResourcePath(String.format("datas/sounds/%03d.wav", effSnd));
		
		// Uses the first slot that is neither playing nor preparing, and returns after that slot
		// whether or not loading worked, so one call starts at most one clip.
		for (int i = 0; i < MAX_EFFECT_PLAYER; i++) {
			if (_effectPlayers[i].isPlaying() == false &&
				_prepareFlags[i] == false) {
				try {
					if (file.startsWith("assets://")) {
						Context context = IEngine.application.getApplicationContext();
						AssetFileDescriptor ad = context.getAssets().openFd(file.substring("assets://".length()));

						_effectPlayers[i].reset();
						_effectPlayers[i].setDataSource(ad.getFileDescriptor(), ad.getStartOffset(), ad.getLength());
						ad.close();
					} else {
						_effectPlayers[i].reset();
						_effectPlayers[i].setDataSource(file);
					}

					// Example: effectVolume 80 with demping 0.5 sets both channels to 0.4.
					_effectPlayers[i].setVolume(volume*demping, volume*demping);
					_prepareFlags[i] = true;
					_effectPlayers[i].prepareAsync();
				} catch (Exception e) {
					// A slot whose setup failed is replaced with a fresh player, set up like the
					// constructor's, with a listener bound to the copied index, so the slot stays
					// usable.
					final int slot = i;
					_effectPlayers[i].release();
					_effectPlayers[i] = new MediaPlayer();
					_effectPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
					_effectPlayers[i].setOnPreparedListener(
							new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mp) {
									mp.start();
									_prepareFlags[slot] = false;
								}
							}
						);
					_prepareFlags[i] = false;
					Log.e("Sound", "" + e);
				}

				return;
			}
		}
	}

	/**
	 * 振動を開始させる。振動が無効に設定されている場合、無効
	 * @param during	<code>float</code> [IN] 振動時間（秒単位）
	 */
	public void playVibration(float during) {
		if (Option.sharedOption.vibrationEnabled) {
			try {
				Vibrator vibrator;
				vibrator = (Vibrator)IEngine.application.getSystemService(Context.VIBRATOR_SERVICE);
				// Seconds become milliseconds, so 0.25 gives 250 ms; any exception from the
				// vibrator service is ignored.
				vibrator.vibrate((long)(during*1000.0f));
			} catch(Exception e) {
			}
		}
	}

	/**
	 * 振動を終了させる
	 */
	public void stopVibration() {
		try {
			Vibrator vibrator;
			vibrator = (Vibrator)IEngine.application.getSystemService(Context.VIBRATOR_SERVICE);
			// Cancels vibration whatever the vibration option says; errors are ignored.
			vibrator.cancel();
		} catch(Exception e) {
		}
	}
}
