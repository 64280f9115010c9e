/*
 * Defines the callbacks through which incoming server results and notifications reach the client,
 * one method per message. They are grouped by area: connection and login, content transfer,
 * accounts, channels, ladder matches, rooms, profiles, achievements and emblems, boards, friends
 * and rankings, shop and inventory, rewards, in-game commands and pausing, and patching. Every
 * default body except receiveLadderResult fails a JUnit assertion, so a subclass must override
 * each handler it can be sent. The class keeps no state of its own, and all data arrives through
 * the parameters.
 */
package com.zalrivio.android.client.Network;

import com.zalrivio.android.client.Board.Article;
import com.zalrivio.android.client.Board.ArticleSummary;
import com.zalrivio.android.client.Board.Board;
import com.zalrivio.android.client.Channel.Channel;
import com.zalrivio.android.client.Connect.ServerInfo;
import com.zalrivio.android.client.Content.Content;
import com.zalrivio.android.client.Profile.Achievement;
import com.zalrivio.android.client.Profile.EmblemSlot;
import com.zalrivio.android.client.Reward.Reward;
import com.zalrivio.android.client.Room.Room;
import com.zalrivio.android.client.Room.RoomSummary;
import com.zalrivio.android.client.Room.SlotUser;
import com.zalrivio.android.client.Shop.CashProduct;
import com.zalrivio.android.client.Shop.ProductCategory;
import com.zalrivio.android.client.Shop.ProductItem;
import com.zalrivio.android.client.Shop.ShopProduct;
import com.zalrivio.android.client.User.Account;
import com.zalrivio.android.client.User.User;
import com.zalrivio.android.igame.IO.Buffer;

import junit.framework.Assert;

public class NetworkDelegate {
    /**
     * Assert.assertTrue(false) throws junit.framework.AssertionFailedError, an unchecked Error.
     * Calling any handler that a subclass left unoverridden therefore aborts the caller's path
     * instead of being silently ignored; the same body repeats through the class.
     */
    public void receiveReconnect() {
        Assert.assertTrue(false);
    }
    public void receivePing() {
        Assert.assertTrue(false);
    }
    public void receiveClose() {
        Assert.assertTrue(false);
    }
    /**
     * The server list arrives as an array that the default never reads, so length and null
     * handling fall entirely to the overriding method.
     */
    public void receiveConnect(ServerInfo[] servers) {
        Assert.assertTrue(false);
    }
    /**
     * Many handlers take an int named rtn beside their payload; this class never inspects it, so
     * what each value means is settled between the sender and the override.
     */
    public void receiveRegister(int rtn) {
        Assert.assertTrue(false);
    }
    public void receiveChangePassword(int rtn) {
        Assert.assertTrue(false);
    }
    /**
     * Login delivers maps and campaigns as two separate Content arrays rather than one list with a
     * type field.
     */
    public void receiveUserLogin(Content[] maps, Content[] campaigns) {
        Assert.assertTrue(false);
    }
    public void receiveBlock(int accountId, int rtn) {
        Assert.assertTrue(false);
    }
    public void receiveNews(String msg) {
        Assert.assertTrue(false);
    }
    public void receiveUpdateCash() {
        Assert.assertTrue(false);
    }

    public void receiveContentPermission(int contentId, ShopProduct[] products) {
        Assert.assertTrue(false);
    }
    /**
     * remain arrives with each downloaded Content; the default ignores both, so any count of
     * outstanding downloads must be kept by the override.
     */
    public void receiveDownloadContent(Content content, int remain) {
        Assert.assertTrue(false);
    }
    public void receiveUploadContent(int rtn, int key) {
        Assert.assertTrue(false);
    }
    public void receiveSaveContent(int rtn, int key, int contentId, int contentType) {
        Assert.assertTrue(false);
    }
    /**
     * receiveContents and receiveDeleteContents pass contentType back with the result, so a single
     * override can serve several content kinds by branching on it.
     */
    public void receiveContents(int rtn, Content[] contents, int contentType) {
        Assert.assertTrue(false);
    }
    public void receiveDeleteContents(int rtn, int contentType) {
        Assert.assertTrue(false);
    }

    /**
     * receiveAccounts hands over the full array, while the login, create, change and delete
     * replies below carry only rtn and no Account object.
     */
    public void receiveAccounts(Account[] accounts) {
        Assert.assertTrue(false);
    }
    public void receiveAccountLogin(int rtn) {
        Assert.assertTrue(false);
    }
    public void receiveCreateAccount(int rtn) {
        Assert.assertTrue(false);
    }
    public void receiveChangeAccount(int rtn) {
        Assert.assertTrue(false);
    }
    public void receiveDeleteAccount(int rtn) {
        Assert.assertTrue(false);
    }

    /**
     * Channel handlers split into direct replies and receiveNotify* calls about other users.
     * Entering passes a whole User but exiting passes only accountId, so an override must find the
     * leaving user by id in the list it built from earlier calls.
     */
    public void receiveChannels(Channel[] channels) {
        Assert.assertTrue(false);
    }
    public void receiveChannel(int channelId, String name, User[] users) {
        Assert.assertTrue(false);
    }
    public void receiveCreateChannel() {
        Assert.assertTrue(false);
    }
    public void receiveMoveChannel(int rtn) {
        Assert.assertTrue(false);
    }
    public void receiveNotifyEnterChannel(User user) {
        Assert.assertTrue(false);
    }
    public void receiveNotifyExitChannel(int accountId) {
        Assert.assertTrue(false);
    }
    public void receiveInviteChannel(int rtn, String name) {
        Assert.assertTrue(false);
    }
    public void receiveNotifyInviteChannel(int accountId, String accountName, int channelId, String channelName) {
        Assert.assertTrue(false);
    }
    public void receiveBlockChannel(int rtn, int accountId, String accountName) {
        Assert.assertTrue(false);
    }
    public void receiveNotifyBlockChannel() {
        Assert.assertTrue(false);
    }
    public void receiveChannelChat(int level, String msg) {
        Assert.assertTrue(false);
    }
    public void receiveMegaphone(int rtn, String reason) {
        Assert.assertTrue(false);
    }

    /**
     * receiveLadderMaps carries playerCount and excludedMapsLimit with the map list, and
     * receiveLadderStart later delivers the Room the match is played in.
     */
    public void receiveLadderMaps(Content[] maps, int playerCount, int excludedMapsLimit) {
        Assert.assertTrue(false);
    }
    public void receiveLadderReady(int rtn) {
        Assert.assertTrue(false);
    }
    public void receiveLadderCancel() {
        Assert.assertTrue(false);
    }
    public void receiveLadderMatch() {
        Assert.assertTrue(false);
    }
    public void receiveLadderFail() {
        Assert.assertTrue(false);
    }
    public void receiveLadderStart(Room room) {
        Assert.assertTrue(false);
    }
    /**
     * Unlike every other handler, this default has an empty body, so a ladder result sent to a
     * delegate that does not override it is dropped instead of failing the assertion.
     */
    public void receiveLadderResult(boolean win, int point) {
    }

    public void receiveRooms(RoomSummary[] rooms) {
        Assert.assertTrue(false);
    }
    public void receiveCreateRoom(int rtn, Room room) {
        Assert.assertTrue(false);
    }
    public void receiveEnterRoom(int rtn, Room room) {
        Assert.assertTrue(false);
    }
    /**
     * Entering passes a SlotUser, while exit, host change, race, slot and ready updates identify
     * the player only by slot index (idx or index), so an override's slot array must use the same
     * indexing.
     */
    public void receiveNotifyEnterRoom(SlotUser user) {
        Assert.assertTrue(false);
    }
    public void receiveExitRoom() {
        Assert.assertTrue(false);
    }
    public void receiveNotifyExitRoom(int idx, String name) {
        Assert.assertTrue(false);
    }
    public void receiveChangeHost(int idx) {
        Assert.assertTrue(false);
    }
    public void receiveInviteRoom(int rtn, int accountId, String accountName) {
        Assert.assertTrue(false);
    }
    public void receiveNotifyInviteRoom(int accountId, String accountName, int roomId, int mapId, int mapVersion, String mapName) {
        Assert.assertTrue(false);
    }
    public void receiveChangeRace(int rtn, int index, int race) {
        Assert.assertTrue(false);
    }
    public void receiveChangeSlot(int rtn, int index, int slotControl) {
        Assert.assertTrue(false);
    }
    public void receiveSwitchSlot(int rtn, int fromIndex, int toIndex) {
        Assert.assertTrue(false);
    }
    public void receiveOpenRoom(int rtn, boolean open) {
        Assert.assertTrue(false);
    }
    public void receiveRoomChat(int index, boolean toAllience, String name, String msg) {
        Assert.assertTrue(false);
    }
    public void receiveRoomReady(int index, boolean ready) {
        Assert.assertTrue(false);
    }
    public void receiveRoomStart() {
        Assert.assertTrue(false);
    }
    public void receiveHostExit() {
        Assert.assertTrue(false);
    }

    /**
     * Status and relation arrive as raw ints for one accountId, together with an admin flag.
     */
    public void receiveUserStatus(int accountId, int status, int relation, boolean admin) {
        Assert.assertTrue(false);
    }
    public void receiveProfile(Account profile) {
        Assert.assertTrue(false);
    }

    public void receiveChangePicture(boolean success) {
        Assert.assertTrue(false);
    }
    public void receiveChangeEmblem(int rtn) {
        Assert.assertTrue(false);
    }
    public void receiveNotifyChangeProfile(User user) {
        Assert.assertTrue(false);
    }

    /**
     * The same handler serves any accountId, so an override shared by several profile views must
     * check accountId before using the array.
     */
    public void receiveAchievements(int accountId, boolean obtained, Achievement[] achievements) {
        Assert.assertTrue(false);
    }
    public void receiveObtainAchievements(Achievement[] achievements) {
        Assert.assertTrue(false);
    }

    /**
     * Owned and equipped emblems arrive together as two EmblemSlot arrays in one call.
     */
    public void receiveEmblems(int accountId, EmblemSlot[] ownnedEmblems, EmblemSlot[] equippedEmblems) {
        Assert.assertTrue(false);
    }

    public void receiveBoards(Board[] boards) {
        Assert.assertTrue(false);
    }
    /**
     * Board listings are paged: page and totalPage come with each batch of ArticleSummary, with
     * permission passed beside them as a boolean.
     */
    public void receiveArticles(int boardId, int accountId, int page, int totalPage, boolean permission, ArticleSummary[] articles) {
        Assert.assertTrue(false);
    }
    public void receiveArticle(int rtn, Article article) {
        Assert.assertTrue(false);
    }

    /**
     * The write, modify, delete and reply results carry only rtn and ids, never an Article object.
     */
    public void receiveWriteArticle(int rtn, int boardId, int accountId) {
        Assert.assertTrue(false);
    }
    public void receiveModifyArticle(int rtn, int articleId) {
        Assert.assertTrue(false);
    }
    public void receiveDeleteArticle(int rtn, int articleId) {
        Assert.assertTrue(false);
    }
    public void receiveWriteReply(int rtn, int articleId) {
        Assert.assertTrue(false);
    }
    public void receiveDeleteReply(int rtn, int articleId, int replyId) {
        Assert.assertTrue(false);
    }
    public void receiveScrapArticle(int rtn) {
        Assert.assertTrue(false);
    }

    public void receiveFriends(int relation, User[] friends) {
        Assert.assertTrue(false);
    }
    public void receiveAddFriend(int rtn, int accountId, String name) {
        Assert.assertTrue(false);
    }
    public void receiveDeleteFriend(int rtn, int accountId, String name) {
        Assert.assertTrue(false);
    }
    public void receiveFindUser(int rtn, String email, String regdt) {
        Assert.assertTrue(false);
    }
    /**
     * Rankings are paged like boards; receiveRankings also passes a type int and uses Account
     * entries, whereas achievement rankings use User.
     */
    public void receiveRankings(int type, int page, int totalPage, Account[] rankers) {
        Assert.assertTrue(false);
    }
    public void receiveAchievementRankings(int page, int totalPage, User[] rankers) {
        Assert.assertTrue(false);
    }

    public void receiveMessage(String msg) {
        Assert.assertTrue(false);
    }

    public void receiveCashShop(ProductCategory[] productCategories) {
        Assert.assertTrue(false);
    }
    public void receiveCashProducts(CashProduct[] cashProducts) {
        Assert.assertTrue(false);
    }
    /**
     * productCount is passed separately from the products array, so the array length need not
     * equal the total count.
     */
    public void receiveProducts(int productCategoryId, int categoryType, int page, int totalPage, ShopProduct[] products, int productCount) {
        Assert.assertTrue(false);
    }

    public void receivePurchaseCash(int rtn, int added) {
        Assert.assertTrue(false);
    }
    public void receivePurchaseProduct(int rtn, Content[] contents) {
        Assert.assertTrue(false);
    }
    public void receivePresentProduct(int rtn) {
        Assert.assertTrue(false);
    }
    public void receiveInventory(ProductItem[] items, int page, int totalPage) {
        Assert.assertTrue(false);
    }
    public void receivePresentInventory(ProductItem[] items, int page, int totalPage, int presentCount) {
        Assert.assertTrue(false);
    }
    /**
     * receiveItems and receiveChannelPermission pass items as Object[], so an override must cast
     * each element itself, and a wrong cast fails with ClassCastException at that point.
     */
    public void receiveItems(int itemCode, int rtn, Object[] items) {
        Assert.assertTrue(false);
    }
    public void receiveChannelPermission(int rtn, String remaindt, Object[] items, String reason) {
        Assert.assertTrue(false);
    }

    public void receiveReward(int rtn, Reward[] rewards) {
        Assert.assertTrue(false);
    }

    public void receiveStart() {
        Assert.assertTrue(false);
    }
    /**
     * The command arrives as a raw Buffer rather than parsed values, so decoding it is the
     * override's job.
     */
    public void receiveCommand(Buffer buffer) {
        Assert.assertTrue(false);
    }
    public void receiveLatency() {
        Assert.assertTrue(false);
    }
    public void receiveSaveReplay(int rtn, String reason) {
        Assert.assertTrue(false);
    }

    /**
     * receiveWait passes the names being waited on plus maxPausedFrame, while receivePause and
     * receiveResume each name a single player.
     */
    public void receiveWait(String[] names, int maxPausedFrame) {
        Assert.assertTrue(false);
    }
    public void receiveWakeup() {
        Assert.assertTrue(false);
    }
    public void receivePause(int rtn, String name) {
        Assert.assertTrue(false);
    }
    public void receiveResume(String name) {
        Assert.assertTrue(false);
    }

    /**
     * Patch progress is reported per srcPath with a current value and a completed flag.
     */
    public void receivePatch(String srcPath, int current, boolean completed) {
        Assert.assertTrue(false);
    }
}
