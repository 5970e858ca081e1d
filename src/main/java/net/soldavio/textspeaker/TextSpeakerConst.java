package net.soldavio.textspeaker;

/**
 * 共通定数情報
 */
public interface TextSpeakerConst {
	/**
	 * ブロードキャストアクション：ボタン復元
	 */
	public static final String BRACTION_BUTTONRESTORE="net.soldavio.textspeaker.buttonrestore";
	/**
	 * ブロードキャストアクション：次の行
	 */
	public static final String BRACTION_LINENEXT="net.soldavio.textspeaker.linenext";
	/**
	 * ブロードキャストアクション：ソース取得
	 */
	public static final String BRACTION_GETSOURCE="net.soldavio.textspeaker.getsource";
	/**
	 * ブロードキャストアクション：メッセージ表示
	 */
	public static final String BRACTION_MESSAGE="net.soldavio.textspeaker.message";
	/**
	 * ブロードキャストアクション：アラーム通知
	 */
	public static final String BRACTION_ALARM="net.soldavio.textspeaker.alarm";
	/**
	 * ブロードキャストアクション：アラーム設定
	 */
	public static final String BRACTION_SETALARM="net.soldavio.textspeaker.setalarm";
}
