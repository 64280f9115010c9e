/*
 * Identifies a game resource by numeric id and type, maps it to a language-aware file path under
 * the resource directory, and hands out its data. Several ReadArrayEntry readers build Content
 * objects from network buffers. Image and emblem contents are loaded through a shared Pool keyed
 * by Content and capped by a memory budget, while replays, maps and campaigns are parsed anew by
 * their subclasses on each request. When a file is not present locally, lookups return null and
 * ask Battlenet to download it. open must run before any path lookup, since it fills the directory
 * and extension lists and creates the pool.
 */
package com.zalrivio.android.client.Content;

import android.util.Log;

import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Network.Battlenet;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.Buffer.ReadArrayEntry;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.IO.Pool;
import com.zalrivio.android.igame.IO.Pool.PoolLoad;
import com.zalrivio.android.igame.IO.Pool.PoolLoadReturn;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.ImageFinalyzer;
import com.zalrivio.android.igame.image.RootImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class Content {
    /**
     * Type codes 0 to 5 double as indexes into dirpaths and contentExtensions, so they must stay
     * in that order; NONE has no entry there.
     */
    public static final int CAMPAIGN = 4;
    public static final int EMBLEM = 5;
    public static final int MAP = 3;
    public static final int NONE = -1;
    public static final int PICTURE = 1;
    public static final int REPLAY = 2;
    public static final int THUMBNAIL = 0;
    /**
     * Memory budget for the image pool, 12 * 1024 * 1024 = 12582912, passed to the Pool together
     * with the loader whose results carry memory costs.
     */
    private static final int MAX_CACHED_IMAGE_MEMORY = 12582912;
    private static Pool cachedContents;
    private static List<String> contentExtensions;
    private static List<String> dirpaths;
    /**
     * Reads only an id from the stream; the type comes from the context object, which must be an
     * Integer or the cast fails.
     */
    public static ReadArrayEntry<Content> readSimlpleContent = new ReadArrayEntry<Content>() {

        @Override
        public Content read(Buffer stream, Object obj, int[] error) {
            return new Content(stream.readInt(), ((Integer) obj).intValue());
        }
    };
    /**
     * Reads an int id followed by a byte type, so each entry carries its own type, and no extra
     * payload is read for any type.
     */
    public static ReadArrayEntry<Content> readSimpleMultiTypeContent = new ReadArrayEntry<Content>() {

        @Override
        public Content read(Buffer stream, Object obj, int[] error) {
            return new Content(stream.readInt(), stream.readByte());
        }
    };
    /**
     * The id comes from the stream and the type from the Integer context. For replay, map and
     * campaign types, the subclass constructor reads more fields right after the id, so the stream
     * layout depends on the context type. An unknown type yields null after consuming only the id.
     */
    public static ReadArrayEntry<Content> readUploadedContent = new ReadArrayEntry<Content>() {

        @Override
        public Content read(Buffer stream, Object obj, int[] error) {
            Content content;
            int contentId = stream.readInt();
            switch (((Integer) obj).intValue()) {
                case Content.THUMBNAIL:
                    content = new Content(contentId, 0);
                    break;
                case Content.PICTURE:
                    content = new Content(contentId, 1);
                    break;
                case Content.REPLAY:
                    content = new ReplayContent(contentId, stream);
                    break;
                case Content.MAP:
                    content = new MapContent(contentId, stream);
                    break;
                case Content.CAMPAIGN:
                    content = new CampaignContent(contentId, stream);
                    break;
                default:
                    content = null;
                    break;
            }
            return content;
        }
    };
    /**
     * Reads a type byte before the id, the reverse of readSimpleMultiTypeContent. An id of 0
     * returns null right after the id without reading any subclass fields, so such entries must
     * carry no further payload; unknown types also return null.
     */
    public static ReadArrayEntry<Content> readRemoteMultiTypeContent = new ReadArrayEntry<Content>() {

        @Override
        public Content read(Buffer stream, Object obj, int[] error) {
            byte contentType = stream.readByte();
            int contentId = stream.readInt();
            if (contentId == 0) {
                return null;
            }
            switch (contentType) {
                case Content.THUMBNAIL:
                    return new Content(contentId, 0);
                case Content.PICTURE:
                    return new Content(contentId, 1);
                case Content.REPLAY:
                    return new ReplayContent(contentId, stream);
                case Content.MAP:
                    return new MapContent(contentId, stream);
                case Content.CAMPAIGN:
                    return new CampaignContent(contentId, stream);
                default:
                    return null;
            }
        }
    };
    /**
     * Loader the pool calls on a miss: it returns the object plus its cost, or null when the image
     * file cannot be read or the emblem cannot be created. Thumbnails and pictures open the same
     * kind of RootImage with different second arguments. Any other type is a caller error that is
     * logged and fails an assertion.
     */
    static PoolLoad poolLoadCachedContent = new PoolLoad() {

        @Override
        public PoolLoadReturn load(Object object) {
            Content targetContent = (Content) object;
            PoolLoadReturn plr = null;
            switch (targetContent._contentType) {
                case Content.THUMBNAIL:
                    try {
                        RootImage image = new RootImage(targetContent.path(), 2);
                        plr = new PoolLoadReturn(image, image.memory());
                    } catch (IOException e) {
                    }
                    return plr;
                case Content.PICTURE:
                    try {
                        RootImage image2 = new RootImage(targetContent.path(), 0);
                        plr = new PoolLoadReturn(image2, image2.memory());
                    } catch (IOException e2) {
                    }
                    return plr;
                default:
                    if (targetContent._contentType == Content.EMBLEM) {
                        Emblem emblem = Emblem.create(targetContent._contentId);
                        if (emblem != null) {
                            plr = new PoolLoadReturn(emblem, emblem.cost());
                        }
                        return plr;
                    } else {
                        Log.e("Content", String.format("poolLoadCachedContent error! : %d:%d", Integer.valueOf(targetContent._contentType), Integer.valueOf(targetContent._contentId)));
                        Assert.assertTrue(false);
                        return plr;
                    }
            }
        }
    };

    public int _contentId;

    public int _contentType;

    public Content(int contentId, int contentType) {
        this._contentId = contentId;
        this._contentType = contentType;
    }

    public int hashCode() {
        // Packs the type into the top 4 bits and the low 28 bits of the id, e.g. type 1, id 5
        // gives 0x10000005; ids differing only above bit 27 collide in hash, but equals still
        // separates them.
        return (this._contentType << 28) | (this._contentId & 268435455);
    }

    public boolean equals(Object object) {
        return (object instanceof Content) && this._contentId == ((Content) object)._contentId && this._contentType == ((Content) object)._contentType;
    }

    public String path() {
        return path(this._contentId, this._contentType);
    }

    public String subpath() {
        return subpath(this._contentId, this._contentType);
    }

    public boolean isLocal() {
        return path() != null;
    }

    /**
     * Image and emblem types come from the shared pool only when their file exists; otherwise a
     * download is requested and null returned, so callers retry later. Replay, map and campaign
     * objects are rebuilt by their create methods on every call and are not cached.
     */
    public Object contentObject() {
        switch (this._contentType) {
            case THUMBNAIL:
            case PICTURE:
            case EMBLEM:
                if (isLocal()) {
                    return cachedContents.entry(this);
                }
                Battlenet.requestDownloadContent(this);
                return null;
            case REPLAY:
                return ReplayContent.create(this._contentId);
            case MAP:
                return MapContent.create(this._contentId);
            case CAMPAIGN:
                return CampaignContent.create(this._contentId);
            default:
                return null;
        }
    }

    /**
     * A null result means the file was missing and a download has just been requested; a failed
     * read surfaces as IOException instead.
     */
    public Buffer buffer() throws IOException {
        String path = path();
        if (path != null) {
            return new Buffer(path);
        }
        Battlenet.requestDownloadContent(this);
        return null;
    }

    /**
     * Same as buffer, but the Buffer is opened with the given offset and length of the file.
     */
    public Buffer bufferWithRange(int offset, int length) throws IOException {
        String path = path();
        if (path != null) {
            return new Buffer(path, offset, length);
        }
        Battlenet.requestDownloadContent(this);
        return null;
    }

    /**
     * The pool is created only on the first call, so repeated calls keep cached images, but the
     * directories, the .nomedia marker and both lists are rebuilt every time. The lists are
     * index-aligned with the type codes, e.g. index 2 gives replays and xmf.
     */
    public static void open() {
        if (cachedContents == null) {
            cachedContents = new Pool(poolLoadCachedContent, MAX_CACHED_IMAGE_MEMORY);
        }
        FileSupport.createDirectory(FileSupport.fileResourcePath("campaigns/records/" + Option.sharedOption.getSupportLanguage()));
        FileSupport.createDirectory(FileSupport.fileResourcePath("datas"));
        FileSupport.createDirectory(FileSupport.fileResourcePath("exdatas"));
        FileSupport.createDirectory(FileSupport.fileResourcePath("datas/backgrounds"));
        FileSupport.createDirectory(FileSupport.fileResourcePath("datas/sounds"));
        FileSupport.createDirectory(FileSupport.fileResourcePath("datas/misc"));
        FileSupport.writeFile("", FileSupport.fileResourcePath(".nomedia"));
        dirpaths = Arrays.asList("thumbnails", "pictures", "replays", "maps", "campaigns", "emblems");
        contentExtensions = Arrays.asList("png", "png", "xmf", "xmf", "xmf", "xmf");
        for (String path : dirpaths) {
            FileSupport.createDirectory(FileSupport.fileResourcePath(path));
            // Thumbnails get no language subdirectory, matching subpath, which never adds the
            // language for type 0.
            if (path.equalsIgnoreCase("thumbnails")) {
                continue;
            } else {
                FileSupport.createSubDirectory(FileSupport.fileResourcePath(path), Option.sharedOption.getSupportLanguage());
            }
        }
    }

    /**
     * The pool is emptied before the collection and finalization requests so its images are
     * already unreachable when they run; ImageFinalyzer.submit comes last. Needs open to have run,
     * since the pool is created there.
     */
    public static void clear() {
        cachedContents.clear();
        System.gc();
        System.runFinalization();
        ImageFinalyzer.submit();
    }

    /**
     * Deletes and recreates every content directory with the same language rule as open, removes
     * save[0].xmf to save[3].xmf at the resource root, then resets the options and the image
     * cache. Returns the sum of the values removeFile reports.
     */
    public static int clearFiles() {
        int size = 0;
        for (String path : Arrays.asList("thumbnails", "pictures", "replays", "maps", "campaigns", "emblems")) {
            size += FileSupport.removeFile(FileSupport.fileResourcePath(path));
            FileSupport.createDirectory(FileSupport.fileResourcePath(path));
            if (!path.equalsIgnoreCase("thumbnails")) {
                FileSupport.createSubDirectory(FileSupport.fileResourcePath(path), Option.sharedOption.getSupportLanguage());
            }
        }
        for (int i = 0; i < 4; i++) {
            size += FileSupport.removeFile(FileSupport.fileResourcePath(String.valueOf(File.separator) + String.format("save[%d].xmf", Integer.valueOf(i))));
        }
        Option.sharedOption.clear();
        clear();
        return size;
    }

    public static String dirpath(int contentType) {
        return dirpaths.get(contentType);
    }

    /**
     * Builds directory, optional language subdirectory, then the id as 8 uppercase hex digits and
     * the extension. Thumbnails and replays never use the language folder; maps, campaigns and
     * emblems always do; pictures do so only for ids 1 to 19. Example: thumbnail 26 gives
     * thumbnails/0000001A.png, and map 26 gives maps/<language>/0000001A.xmf. A type outside 0 to
     * 5 fails the list lookup.
     */
    public static String subpath(int contentId, int contentType) {
        if (contentType == 0 || contentType == 2) {
            return String.valueOf(dirpaths.get(contentType)) + String.format("/%08X.%s", Integer.valueOf(contentId), contentExtensions.get(contentType));
        } else if (contentType != 1) {
            return String.valueOf(dirpaths.get(contentType)) + File.separator + Option.sharedOption.getSupportLanguage() + String.format("/%08X.%s", Integer.valueOf(contentId), contentExtensions.get(contentType));
        } else if (contentId <= 0 || contentId >= 20) {
            return String.valueOf(dirpaths.get(contentType)) + String.format("/%08X.%s", Integer.valueOf(contentId), contentExtensions.get(contentType));
        } else {
            // Built-in pictures (ids 1..19) live in the language subdirectory
            return String.valueOf(dirpaths.get(contentType)) + File.separator + Option.sharedOption.getSupportLanguage() + String.format("/%08X.%s", Integer.valueOf(contentId), contentExtensions.get(contentType));
        }
    }

    /**
     * Resolves subpath against existing resources; a null result is what every local check in this
     * class treats as missing.
     */
    public static String path(int contentId, int contentType) {
        return FileSupport.existingResourcePath(subpath(contentId, contentType));
    }

    public static boolean isLocal(int contentId, int contentType) {
        return path(contentId, contentType) != null;
    }

    public static Buffer buffer(int contentId, int contentType) throws IOException {
        return new Content(contentId, contentType).buffer();
    }

    public static Buffer buffer(int contentId, int contentType, int offset, int length) throws IOException {
        return new Content(contentId, contentType).bufferWithRange(offset, length);
    }

    /**
     * Id 0 returns null without a request, and a missing file returns null after requesting a
     * download; the cast assumes the pool loaded the thumbnail as an Image.
     */
    public static Image thumbnail(int contentId) {
        Image image = null;
        if (contentId != 0) {
            Content content = new Content(contentId, 0);
            if (content.isLocal()) {
                image = (Image) cachedContents.entry(content);
            } else {
                Battlenet.requestDownloadContent(content);
            }
        }
        return image;
    }

    /**
     * Same rules as thumbnail, but for type 1 pictures.
     */
    public static Image picture(int contentId) {
        Image image = null;
        if (contentId != 0) {
            Content content = new Content(contentId, 1);
            if (content.isLocal()) {
                image = (Image) cachedContents.entry(content);
            } else {
                Battlenet.requestDownloadContent(content);
            }
        }
        return image;
    }

    /**
     * Same rules as thumbnail, but for type 5, where the pool entry is the Emblem built by
     * poolLoadCachedContent.
     */
    public static Emblem emblem(int contentId) {
        Emblem emblem = null;
        if (contentId != 0) {
            Content content = new Content(contentId, 5);
            if (content.isLocal()) {
                emblem = (Emblem) cachedContents.entry(content);
            } else {
                Battlenet.requestDownloadContent(content);
            }
        }
        return emblem;
    }

    /**
     * One entry per xmf file in the replays directory, in the order resourcePaths lists them, with
     * no deduplication.
     */
    public static List<ReplayContent> localReplays() {
        List<ReplayContent> replays = new ArrayList<>();
        for (String replay : FileSupport.resourcePaths(dirpaths.get(2), contentExtensions.get(2))) {
            replays.add(ReplayContent.create(replay));
        }
        return replays;
    }

    public static List<MapContent> localMaps() {
        List<String> maps = FileSupport.resourcePaths(dirpaths.get(3), contentExtensions.get(3));
        if (maps.size() > 0) {
            Map<String, MapContent> replays = new HashMap<>(maps.size());
            Iterator<String> iterator = maps.iterator();
            while (true) {
                int mapId = 0;
                if (!iterator.hasNext()) {
                    break;
                }
                String string = iterator.next();
                // File names end with an 8-digit hex content id followed by a 4-character extension
                try {
                    // Parsing as long and then narrowing lets ids written by %08X above 7FFFFFFF
                    // round-trip, e.g. FFFFFFFF becomes -1; a malformed name leaves mapId at 0, so
                    // it is skipped.
                    mapId = (int) Long.parseLong(string.substring(string.length() - 4 - 8, string.length() - 4), 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mapId != 0) {
                    MapContent data = MapContent.create(mapId);
                    if (data != null) {
                        // Maps sharing a _name collapse to the highest _version; on a tie, the
                        // first one seen stays.
                        MapContent prevdata = replays.get(data._name);
                        if (prevdata == null || prevdata._version < data._version) {
                            replays.put(data._name, data);
                        }
                    }
                }
            }
            // Insertion sort by ascending _contentId; the >= places a new entry after any existing
            // ones with the same id.
            List<MapContent> mapContents = new ArrayList<>(replays.size());
            for (MapContent data2 : replays.values()) {
                int i = 0;
                while (i < mapContents.size() && data2._contentId >= mapContents.get(i)._contentId) {
                    i++;
                }
                mapContents.add(i, data2);
            }
            return mapContents;
        }
        return new ArrayList<>();
    }

    /**
     * Same scan, deduplication by _name keeping the highest _version, and ordering by id as
     * localMaps, applied to the campaigns directory.
     */
    public static List<CampaignContent> localCampaigns() {
        List<String> campaigns = FileSupport.resourcePaths(dirpaths.get(4), contentExtensions.get(4));
        if (campaigns.size() > 0) {
            Map<String, CampaignContent> replays = new HashMap<>(campaigns.size());
            Iterator<String> iterator = campaigns.iterator();
            while (true) {
                int campaignId = 0;
                if (!iterator.hasNext()) {
                    break;
                }
                String string = iterator.next();
                try {
                    campaignId = (int) Long.parseLong(string.substring(string.length() - 4 - 8, string.length() - 4), 16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (campaignId != 0) {
                    CampaignContent data = CampaignContent.create(campaignId);
                    if (data != null) {
                        CampaignContent prevdata = replays.get(data._name);
                        if (prevdata == null || prevdata._version < data._version) {
                            replays.put(data._name, data);
                        }
                    }
                }
            }
            List<CampaignContent> campaignContents = new ArrayList<>(replays.size());
            for (CampaignContent data2 : replays.values()) {
                int i = 0;
                while (i < campaignContents.size() && data2._contentId >= campaignContents.get(i)._contentId) {
                    i++;
                }
                campaignContents.add(i, data2);
            }
            return campaignContents;
        }
        return new ArrayList<>();
    }

    /**
     * All or nothing: the first content whose object is not available makes the whole result null
     * and discards what was gathered, and for a missing image type that call has also requested
     * its download. An empty input gives an empty list.
     */
    public static List<Object> localObjects(List<Content> contents) {
        List<Object> datas = new ArrayList<>();
        for (Content content : contents) {
            Object contentObj = content.contentObject();
            if (contentObj == null) {
                return null;
            }
            datas.add(contentObj);
        }
        return datas;
    }

    /**
     * Returns null for a null or empty list. Otherwise it returns the contents whose files are
     * missing, each followed by companions with the same id, added without checking whether those
     * are local. The result is empty when everything is present.
     */
    public static List<Content> remoteContents(List<Content> contents) {
        if (contents == null || contents.size() == 0) {
            return null;
        }
        List<Content> newcontents = new ArrayList<>();
        for (Content content : contents) {
            String path = content.path();
            if (path == null) {
                newcontents.add(content);
                // Cases fall through: a missing map, campaign or emblem also adds a picture and a
                // thumbnail, a missing picture adds a thumbnail, and other types add nothing
                // extra. Example: missing map 7 gives map 7, picture 7, thumbnail 7.
                switch (content._contentType) {
                    case MAP:
                    case CAMPAIGN:
                    case EMBLEM:
                        newcontents.add(new Content(content._contentId, 1));
                    case PICTURE:
                        newcontents.add(new Content(content._contentId, 0));
                        break;
                }
            }
        }
        return newcontents;
    }

    public String toString() {
        return String.format("Content %d,%d", Integer.valueOf(this._contentId), Integer.valueOf(this._contentType));
    }

    /**
     * Placeholders for plain Content; CampaignContent overrides name and description with its own
     * fields.
     */
    public String name() {
        return "?";
    }

    public String description() {
        return "...";
    }

    /**
     * Returns the content's own id, the same id that remoteContents pairs with the thumbnail it
     * adds.
     */
    public int thumbnailId() {
        return this._contentId;
    }
}
