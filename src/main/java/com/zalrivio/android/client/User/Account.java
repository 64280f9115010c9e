/*
 * Holds one account's profile and match statistics, read field by field from a Buffer; readAccount
 * lets Buffer build arrays of accounts through the constructor.
 */
package com.zalrivio.android.client.User;

import com.zalrivio.android.igame.IO.Buffer;

public class Account {
	// サーバー上のアカウントID
	public int _accountId;

	// 選択したキャラクター画像の番号
	public int _pictureId;

	// プレイヤーの名前
	public String _name;

	// アカウントのレベル
	public byte _level;

	// 順位
	public int _rank;

	// 勝利数
	public int _win;

	// 敗北数
	public int _lose;

	// 累計のポイント
	public int _point;

	// ポイントの変動
	public int _pointVariation;

	public int _achievement;

	// 友達関係
	public byte _relation;

	public String _conndt;

	/**
	 * param and indices are ignored; every entry is built by the same constructor.
	 */
	public static Buffer.ReadArrayEntry<Account> readAccount = new Buffer.ReadArrayEntry<Account>() {
		public Account	read(Buffer buffer, Object param, int[] indices) {
			return (new Account(buffer));
		}
	};

	/**
	 * Field order must match the byte stream exactly; reordering would shift every later field.
	 */
	public Account(Buffer buffer) {
		_accountId		= buffer.readInt();
		_pictureId		= buffer.readInt();
		_name			= buffer.readString();
		_level			= buffer.readByte();
		_rank			= buffer.readInt();
		_win			= buffer.readInt();
		_lose			= buffer.readInt();
		_point			= buffer.readInt();
		_pointVariation	= buffer.readInt();
		_achievement	= buffer.readInt();
		_relation		= buffer.readByte();
		_conndt			= buffer.readString();
	}
}
