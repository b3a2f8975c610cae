/*
 * Turns message text into spannables for display or editing: emoji character sequences, bracketed
 * face names and `<at .../>` and `<href>` tags become image, GIF, APNG, clickable or at spans, or
 * become the literal "[emoji]" in text mode. Public entry points normalise empty input into a
 * SpannableStringBuilder and then run at-tag handling, href handling, system emoji decoding and
 * face decoding, in that order. Drawables come from a lookup table loaded from the "emoji_ini"
 * asset, or from the SDK's small emoticons when those exist, and are kept in a byte-sized LRU
 * cache. Animated spans are recorded per Context so a screen can pause or resume all of them
 * together.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.imageutils.BitmapUtil;
import com.galvanix.gifview.GifDrawable;
import com.galvanix.gifview.GifSpan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.constant.Scheme;
import me.torrenor.mobilecg.drawables.CloneableaAnimationDrawable;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.richedit.RichEditTag;
import me.torrenor.mobilecg.richedit.spans.AtSpan;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.CGSDKInternal;
import me.torrenor.mobilecg.sdk.EmoticonHandler;
import me.torrenor.mobilecg.spans.AnimationSpan;
import me.torrenor.mobilecg.spans.ApngSpan;
import me.torrenor.mobilecg.spans.SizableImageSpan;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;

import net.ellerton.japng.android.api.PngAndroid;

/**
 * Process-wide singleton. Create or get it only through getInstance_ or newInstance_, because the
 * private constructor skips the injection steps that set fileHandler, width and the emoji tables.
 */
public class FaceUtils implements IFaceUtils {

    Context context;

    IFileHandler fileHandler;
    IFile fileUtils;

    IDBHandler dbHandler;

    /**
     * Must equal the length of REPLACE_EMOJI. doReplace uses it to shift offsets in the text-mode
     * copy after each earlier replacement.
     */
    private static final int EMOJI_LEN = 7;
    public static final int IMAGE = 0;
    public static final int TEXT = 1;

    private int width = 0;

    /**
     * Text that stands in for each decoded emoji when the transform type is TEXT.
     */
    private static final String REPLACE_EMOJI = "[emoji]";

    /**
     * Maps the hashCode of an emoji key string to a one-element array holding its file number.
     * Filled once by loadEmoji. Lookups compare hashes, not the strings themselves.
     */
    private SparseArray<int[]> mapEmojiPos;
    //<人造脸>
    private Map<String, String> customizeEmojiMap;

    // 用于缓存emoji
    private LruCache<String, Drawable> emojiCache = new LruCache<String, Drawable>(15 * 1024 * 1024) {
        // Sizes each cache entry in bytes so the 15 MB limit counts memory rather than entries.
        // Types it cannot measure count as 1.
        @Override
        protected int sizeOf(String key, Drawable value) {
            if (value instanceof GifDrawable) {
                return ((GifDrawable) value).getSize();
            } else if (value instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
                if (bitmap != null) {
                    return BitmapUtil.getSizeInBytes(bitmap);
                }
            } else if (value instanceof AnimationDrawable) {
                // An animation is charged as frame count times the size of its first frame. For
                // example, 10 frames with a 40,000-byte first bitmap count as 400,000.
                AnimationDrawable animation = (AnimationDrawable) value;
                int frames = animation.getNumberOfFrames();
                if (frames > 0) {
                    Drawable drawable = animation.getFrame(0);
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
                        if (b != null) {
                            return frames * BitmapUtil.getSizeInBytes(b);
                        }
                    }
                }
            }
            return 1;
        }
    };

    /**
     * Keyed weakly by Context, so an entry goes away once its Activity or other Context is no
     * longer referenced elsewhere.
     */
    private Map<Context, Set<AnimationSpan>> animationSpanMap = new WeakHashMap<>();

    /**
     * Keeps the application context, so the singleton never holds on to an Activity passed in by a
     * caller.
     */
    private FaceUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Fast path without locking. The first caller falls through to the synchronized newInstance_,
     * which checks again before building.
     */
    public static FaceUtils getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    /**
     * Publishes instance_ only after init_ has finished, so other threads reading the volatile
     * field never see a half-set-up object.
     */
    public static synchronized FaceUtils newInstance_(Context context) {
        if (instance_ == null) {
            FaceUtils faceUtils = new FaceUtils(context.getApplicationContext());
            faceUtils.init_();
            instance_ = faceUtils;
        }
        return instance_;
    }

    /**
     * Runs the setup chain: database handler, then afterInject, which calls init before loadEmoji.
     * The file handler has to exist before any drawable lookup.
     */
    private void init_() {
        dbHandler = DBHandler.getInstance_(context);
        afterInject();
    }

    private static volatile FaceUtils instance_;

    /**
     * Sets up the file helpers that getPngDrawable, getGifDrawable and getApngDrawable use to find
     * emoji files.
     */
    void init() {
        fileUtils = FileUtils.getInstance_(context);
        fileHandler = FileHandler.getInstance_(context);
    }

    /**
     * Reads the default face size in pixels. decodeDuduFaceInText and doReplace use it as the
     * drawable bounds and as the default h.
     */
    void afterInject() {
        init();
        width = context.getResources().getDimensionPixelSize(
                R.dimen.solrofen_face_img_w_small);
        loadEmoji();
    }

    /**
     * Clears the view's default tag before decoding, then uses the default width as span size with
     * full image decoding.
     */
    @Override
    public Spannable getFaceTextImage(CharSequence message, View view) {
        if (view != null) {
            view.setTag(null);
        }
        return translateFaceInText(message, IMAGE, width, view);
    }

    @Override
    public Spannable getFaceTextImage(CharSequence message, int h, View view) {
        if (view != null) {
            view.setTag(null);
        }
        return translateFaceInText(message, IMAGE, h, view);
    }

    /**
     * Runs at-tag, href, system emoji and face decoding with the view's line height, animated
     * faces and gapped spans. An empty or null message yields an empty spannable.
     */
    @Override
    public Spannable translateFaceInText(CharSequence message, int transType,
                                         int h, View view) {
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        return decodeFaceInText(new SpannableStringBuilder(message),
                transType, h, view, true, false, true);
    }

    /**
     * Same pipeline, but the caller decides whether system emoji are decoded. Face size still
     * follows the view's line height.
     */
    @Override
    public Spannable translateFaceInText(CharSequence message, int transType, boolean decodeSystemEmoji, int h, View view) {
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        return decodeFaceInText(new SpannableStringBuilder(message),
                transType, h, view, true, decodeSystemEmoji, false, true);
    }

    /**
     * For editing text: `<at>` tags are kept in place and covered by AtSpans rather than turned
     * into display text, and href handling is skipped. Face decoding later ignores brackets inside
     * those AtSpans.
     */
    @Override
    public Spannable decodeTextInEditText(CharSequence message, View view, boolean faceUseViewTextSize) {
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder(message);
        decodeAtContactToSpanInText(messageBuilder, view);
        decodeFaceInText2(messageBuilder, FaceUtils.IMAGE, width, view, faceUseViewTextSize, false, true, true);
        return messageBuilder;
    }

    /**
     * Defaults to animated faces with gaps.
     */
    @Override
    public Spannable getFaceTextImage(CharSequence message, View view,
                                      boolean faceUseViewTextSize) {
        return getFaceTextImage2(message, view, faceUseViewTextSize, false, true);
    }

    /**
     * Unlike decodeTextInEditText, at tags are first rewritten as display text and href tags
     * become clickable spans.
     */
    @Override
    public Spannable getFaceTextImage2(CharSequence message, View view, boolean faceUseViewTextSize, boolean forceStatic, boolean spanWithGap) {
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        return decodeFaceInText(new SpannableStringBuilder(message),
                FaceUtils.IMAGE, width, view, faceUseViewTextSize, forceStatic, spanWithGap);
    }

    @Override
    public void filterEditTextWithLength(final EditText edit, final int max) {
        edit.setFilters(new InputFilter[]{
                (source, start, end, dest, dstart, dend) -> {
                    // Length-limiting input filter. Input that already carries styled spans is
                    // accepted whole without a length check, so pasted span text can exceed max.
                    int keep;
                    if (source instanceof Spannable) {
                        CharacterStyle[] spans = ((Spannable) source).getSpans(start, end, CharacterStyle.class);
                        if (spans != null && spans.length > 0) {
                            return source;
                        }
                    }
                    // Room left after the edit. For example, max 10, a destination of length 8 and
                    // a replaced range of 0 give keep = 2.
                    keep = max - (dest.length() - (dend - dstart));
                    if (keep <= 0) {
                        return "";
                    } else if (keep >= end - start) {
                        return decodeTextInEditText(source, edit, true);
                    } else {
                        // 截取子字符串不要导致emoji被截断
                        keep += start;
                        // If the cut would end right after a high surrogate, drop that char so no
                        // half pair is inserted. If that leaves nothing, reject the input.
                        if (Character.isHighSurrogate(source.charAt(keep - 1)) && --keep == start) {
                            return "";
                        }
                        CharSequence subString = source.subSequence(start, keep);
                        // A Spanned slice keeps its existing spans and is not decoded again.
                        if (subString instanceof Spanned) {
                            return subString;
                        } else {
                            return decodeTextInEditText(subString, edit, true);
                        }
                    }
                }
        });
    }

    /**
     * 表情解析
     *
     * @param message             消息内容
     * @param transType           替换类型{IMAGE, TEXT}
     * @param h                   span的长/宽
     * @param view                回调view
     * @param faceUseViewTextSize 表情是否使用view的行高
     * @param forceStatic         是否强制使用静态表情
     * @param spanWithGap         span是否带间隔
     * @return 解析后的内容
     */
    private Spannable decodeFaceInText(Editable message, int transType, int h, View view,
                                       boolean faceUseViewTextSize, boolean forceStatic, boolean spanWithGap) {
        // Always enables system emoji decoding.
        return decodeFaceInText(message, transType, h, view, faceUseViewTextSize, true, forceStatic, spanWithGap);
    }

    /**
     * Order matters: at tags are reduced to display text first, so their brackets and attributes
     * are not matched later as faces or emoji.
     */
    private Spannable decodeFaceInText(Editable message, int transType, int h, View view,
                                       boolean faceUseViewTextSize, boolean decodeSystemEmoji, boolean forceStatic, boolean spanWithGap) {
        //将<at .../>标签转换成显示文本
        String decodedText = decodeAtContactToTextInText(message);
        // The whole content is overwritten with the plain result, so later steps work on the
        // at-free string.
        message.replace(0, message.length(), decodedText);

        // Cheap substring check so RichEditTag parsing only runs when an href tag can be present.
        if (message.toString().contains("<href")) {
            decodeHrefLink(message);
        }

        return decodeFaceInText2(message, transType, h, view, faceUseViewTextSize, decodeSystemEmoji, forceStatic, spanWithGap);
    }

    /**
     * Replaces each href tag with its description and puts a ClickableSpan over that text.
     * Clicking fires an ACTION_VIEW intent carrying the tag's target as an extra.
     */
    private void decodeHrefLink(Editable message) {
        RichEditTag[] tags = RichEditTag.parseText(message.toString());
        // Tag offsets come from the unedited string, so this running total of removed chars maps
        // them into the shrinking message. For example, a 30-char tag with a 2-char title shifts
        // every later tag left by 28.
        int stringReplaceShortLength = 0;
        for (RichEditTag tag : tags) {
            if (tag.getTagName().equals("href")) {
                String title = tag.getAttribute("description");
                final String target = tag.getAttribute("target");
                message.replace(tag.getStart() - stringReplaceShortLength,
                        tag.getStart() + tag.getLength() - stringReplaceShortLength, title);
                message.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra("target", target);
                        widget.getContext().startActivity(intent);
                    }
                }, tag.getStart() - stringReplaceShortLength,
                        tag.getStart() - stringReplaceShortLength + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringReplaceShortLength += tag.getLength() - title.length();
            }
        }
    }

    /**
     * Shared last stage of every decode path: stops animations tied to the view's previous text,
     * then adds system emoji spans and, in IMAGE mode only, face spans on the same Editable.
     */
    private Spannable decodeFaceInText2(Editable message, int transType, int h, View view,
                                        boolean faceUseViewTextSize, boolean decodeSystemEmoji, boolean forceStatic, boolean spanWithGap) {
        if (view != null) {
            // Clears the view's gif-set tag before new spans are attached.
            view.setTag(R.id.id_gif_set, null);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // When asked, the TextView's line height overrides the h passed in, so faces match
                // the text rows.
                if (faceUseViewTextSize) {
                    h = (int) tv.getLineHeight();
                }

                CharSequence text = tv.getText();

                // Animated spans from the text about to be replaced are unhooked from the view's
                // attach listener and paused, so they stop updating a view that no longer shows
                // them.
                if (!TextUtils.isEmpty(text) && text instanceof Spanned) {
                    AnimationSpan[] animationSpans = ((Spanned) text).getSpans(0, text.length(), AnimationSpan.class);
                    if (animationSpans != null) {
                        FuncList.from(animationSpans).iterate(item -> {
                            AnimationSpan span = (AnimationSpan) item;
                            view.removeOnAttachStateChangeListener(span);
                            span.pause();
                        });
                    }
                }
            }
        }

        if (decodeSystemEmoji) {
            decodeEmojiInText(message, transType, h, spanWithGap);
        }
        // Face spans are only built in IMAGE mode; in TEXT mode the bracketed names stay as plain
        // text.
        if (transType == IMAGE) {
            decodeDuduFaceInText(message, h, view, forceStatic, spanWithGap);
        }
        return message;
    }

    /**
     * Covers each `<at .../>` match with an AtSpan built from the tag text. The text itself is
     * left unchanged.
     */
    private void decodeAtContactToSpanInText(Spannable message, View view) {
        Pattern pattern = Pattern.compile("<at\\s[^<>]*/>");
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            AtSpan atSpan = new AtSpan(matcher.group(), view);
            message.setSpan(atSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Rewrites each `<at .../>` as its display content. Tags that RichEditTag cannot parse are
     * kept as they were through appendTail.
     */
    private String decodeAtContactToTextInText(CharSequence message) {
        Pattern pattern = Pattern.compile("<at\\s[^<>]*/>");
        Matcher matcher = pattern.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            RichEditTag tagAt = RichEditTag.parseXmlNode(matcher.group());
            if (tagAt != null) {
                String atContent = tagAt.getDisplayContent();
                matcher.appendReplacement(sb, atContent);
            }
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * Turns each bracketed name made of letters, digits, '_', '.' or '-' into an image, GIF or
     * APNG span, depending on the class of the drawable found for it.
     */
    private void decodeDuduFaceInText(Spannable message, int h, View view, boolean forceStatic, boolean spanWithGap) {
        Pattern pattern = Pattern.compile("\\[[a-zA-Z_0-9_.-]+\\]");
        Matcher matcher = pattern.matcher(message);
        int findCount = 0;
        // First pass only counts matches. More than 9 faces in one message switch to static images
        // unless forceStatic already asks for that.
        while (matcher.find()) {
            findCount++;
        }

        boolean preferStatic = (forceStatic) ? forceStatic : findCount > 9;
        // Rewinds the matcher for the second, span-building pass.
        matcher.reset();
        FACE_LOOP:
        while (matcher.find()) {
            String faceFind = matcher.group();
            int start = matcher.start();
            int end = matcher.end();

            // Brackets inside an at-contact span belong to the tag, not to a face.
            AtSpan[] atSpans = message.getSpans(start, end, AtSpan.class);
            if (atSpans != null && atSpans.length > 0) {
                continue FACE_LOOP;
            }

            Drawable drawable = getImageDrawable(faceFind, preferStatic);
            if (drawable == null) {
                continue;
            }

            // h of -1 means "use the default face size"; it is resolved once and then reused by
            // later matches.
            if (h == -1) {
                h = context.getResources().getDimensionPixelSize(R.dimen.solrofen_face_img_w_small);
            }
            drawable.setBounds(0, 0, width, width);

            // The drawable's runtime class picks the span: bitmaps get a static SizableImageSpan,
            // GifDrawable a GifSpan, and AnimationDrawable an ApngSpan.
            if (drawable instanceof BitmapDrawable) {
                SizableImageSpan imageSpan = new SizableImageSpan(drawable,
                        DynamicDrawableSpan.ALIGN_BOTTOM, h, spanWithGap);
                message.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (drawable instanceof GifDrawable) {
                GifSpan gifSpan = new GifSpan(context, (GifDrawable) drawable,
                        view, h, spanWithGap);
                message.setSpan(gifSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Animated spans are only registered when a view supplies a Context to file them
                // under.
                if (view != null) {
                    addAnimationSpanToMap(view.getContext(), gifSpan);
                }
            } else if (drawable instanceof AnimationDrawable) {
                ApngSpan apngSpan = new ApngSpan((AnimationDrawable) drawable, view,
                        h, spanWithGap);
                message.setSpan(apngSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (view != null) {
                    addAnimationSpanToMap(view.getContext(), apngSpan);
                }
            }
        }
    }

    /**
     * Scans the text one UTF-16 unit at a time. For each run that looks like an emoji it builds an
     * uppercase hex key from the units and asks doReplace to swap it. In IMAGE mode spans are set
     * on spannable; in TEXT mode edits go to a copy that replaces the content at the end.
     */
    private void decodeEmojiInText(Editable spannable, int transType, int h, boolean spanWithGap) {
        if (null == spannable) {
            return;
        }
        String messageString = spannable.toString();
        if (Utils.isNull(messageString)) {
            return;
        }

        // Copy that only TEXT mode edits, because its length changes with each replacement while i
        // keeps indexing the original.
        Editable tempEditable = new SpannableStringBuilder(spannable);
        List<Integer> lenList = new ArrayList<Integer>();

        int len = spannable.length();
        char c0 = ' ', c1 = ' ';
        String fname = null;
        byte bs[] = new byte[4];
        for (int i = 0; i < len; i++) {
            c0 = spannable.charAt(i);
            // These two chars use a two-digit key from their low byte; for example 0x00A9 gives
            // "A9".
            if (c0 == 0x00A9 || c0 == 0x00AE) {
                StringBuffer buffer = new StringBuffer();
                bs[0] = (byte) (c0 & 0xff);
                // Masking with 0x0f keeps the HEXSTR index in 0..15 even though the byte is
                // signed. For example, 0xD8 shifts to -3, which masks to 13, which is 'D'.
                buffer.append(HEXSTR.charAt((bs[0] >> 4) & 0x0f));
                buffer.append(HEXSTR.charAt(bs[0] & 0x0f));

                fname = buffer.toString();
                doReplace(spannable, tempEditable, lenList, fname, i, i + 1, transType, h, spanWithGap);
                continue;
            } else {
                bs[0] = (byte) ((c0 >> 8) & 0xff);
                bs[1] = (byte) (c0 & 0xff);
                // A single char whose high byte is in this list gets a four-digit key, for example
                // 0x2639 becomes "2639". It is only replaced if the key is in mapEmojiPos;
                // otherwise it falls through to the two-char checks below.
                if (bs[0] == 0x20 || bs[0] == 0x21 || bs[0] == 0x23
                        || bs[0] == 0x24 || bs[0] == 0x25 || bs[0] == 0x26
                        || bs[0] == 0x27 || bs[0] == 0x29 || bs[0] == 0x2b || bs[0] == 0x30 || bs[0] == 0x32) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(HEXSTR.charAt((bs[0] >> 4) & 0x0f));
                    buffer.append(HEXSTR.charAt(bs[0] & 0x0f));
                    buffer.append(HEXSTR.charAt((bs[1] >> 4) & 0x0f));
                    buffer.append(HEXSTR.charAt(bs[1] & 0x0f));
                    fname = buffer.toString();

                    if (mapEmojiPos.indexOfKey(fname.hashCode()) >= 0) {
                        int s = 0;

                        // A directly following 0xfe0f char is folded into the same span and
                        // skipped by the loop.
                        if (i < len - 1) {
                            c1 = spannable.charAt(i + 1);
                            if (c1 == 0xfe0f) {
                                s = 1;
                            }
                        }
                        doReplace(spannable, tempEditable, lenList, fname, i, i + 1 + s, transType, h, spanWithGap);
                        i += s;
                        continue;
                    }
                }
            }

            // The two-char checks need a following unit, so the last char of the text is never
            // examined here.
            if (i != len - 1) {
                c1 = spannable.charAt(i + 1);
                bs[0] = (byte) ((c0 >> 8) & 0xff);
                bs[1] = (byte) (c0 & 0xff);
                bs[2] = (byte) ((c1 >> 8) & 0xff);
                bs[3] = (byte) (c1 & 0xff);
                // Two consecutive pairs that both match this pattern are first tried as a single
                // 4-char key of 16 hex digits. If no drawable exists for it, the first pair is
                // still tried alone below.
                if (c0 == 0xd83c && (c1 & 0xffe0) == 0xdde0) {
                    if (i < len - 3) {
                        byte bs1[] = new byte[4];
                        char c2 = spannable.charAt(i + 2);
                        char c3 = spannable.charAt(i + 3);
                        bs1[0] = (byte) ((c2 >> 8) & 0xff);
                        bs1[1] = (byte) (c2 & 0xff);
                        bs1[2] = (byte) ((c3 >> 8) & 0xff);
                        bs1[3] = (byte) (c3 & 0xff);
                        if (c2 == 0xd83c
                                && (c3 & 0xffe0) == 0xdde0) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(HEXSTR.charAt((bs[0] >> 4) & 0x0f));
                            buffer.append(HEXSTR.charAt(bs[0] & 0x0f));
                            buffer.append(HEXSTR.charAt((bs[1] >> 4) & 0x0f));
                            buffer.append(HEXSTR.charAt(bs[1] & 0x0f));
                            buffer.append(HEXSTR.charAt((bs[2] >> 4) & 0x0f));
                            buffer.append(HEXSTR.charAt(bs[2] & 0x0f));
                            buffer.append(HEXSTR.charAt((bs[3] >> 4) & 0x0f));
                            buffer.append(HEXSTR.charAt(bs[3] & 0x0f));
                            buffer.append(HEXSTR.charAt((bs1[0] >> 4) & 0x0f));
                            buffer.append(HEXSTR.charAt(bs1[0] & 0x0f));
                            buffer.append(HEXSTR.charAt((bs1[1] >> 4) & 0x0f));
                            buffer.append(HEXSTR.charAt(bs1[1] & 0x0f));
                            buffer.append(HEXSTR.charAt((bs1[2] >> 4) & 0x0f));
                            buffer.append(HEXSTR.charAt(bs1[2] & 0x0f));
                            buffer.append(HEXSTR.charAt((bs1[3] >> 4) & 0x0f));
                            buffer.append(HEXSTR.charAt(bs1[3] & 0x0f));

                            fname = buffer.toString();
                            if (doReplace(spannable, tempEditable, lenList, fname, i, i + 4, transType, h, spanWithGap)) {
                                i += 3;
                                continue;
                            }
                        }
                    }
                }
                // Accepts a high surrogate followed by a low surrogate, or ASCII '#' or a digit
                // followed by 0x20e3. For example, '#' then 0x20e3 gives the key "002320E3".
                if ((byte) (bs[0] & 0xfc) == (byte) 0xD8
                        && (byte) (bs[2] & 0xfc) == (byte) 0xDC
                        || bs[0] == 0 && (bs[1] == 0x23 || (bs[1] >= 0x30 && bs[1] <= 0x39)) && c1 == 0x20e3) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(HEXSTR.charAt((bs[0] >> 4) & 0x0f));
                    buffer.append(HEXSTR.charAt(bs[0] & 0x0f));
                    buffer.append(HEXSTR.charAt((bs[1] >> 4) & 0x0f));
                    buffer.append(HEXSTR.charAt(bs[1] & 0x0f));
                    buffer.append(HEXSTR.charAt((bs[2] >> 4) & 0x0f));
                    buffer.append(HEXSTR.charAt(bs[2] & 0x0f));
                    buffer.append(HEXSTR.charAt((bs[3] >> 4) & 0x0f));
                    buffer.append(HEXSTR.charAt(bs[3] & 0x0f));
                    fname = buffer.toString();
                } else {
                    continue;
                }

                // Optional 0xfe0f after the pair; its index must exist, hence the len - 2 bound.
                int s = 0;
                if (i < len - 2) {
                    char _2c0 = spannable.charAt(i + 2);
                    if (_2c0 == 0xfe0f) {
                        s = 1;
                    }
                }

                // Skip the rest of the unit only when a drawable was found; otherwise the next
                // unit is scanned on its own.
                if (doReplace(spannable, tempEditable, lenList, fname, i, i + 2 + s, transType, h, spanWithGap)) {
                    i += 1 + s;
                }
            }
        }

        bs = null;

        // Only TEXT mode swaps the content for the "[emoji]" copy; IMAGE mode has already set its
        // spans in place.
        if (transType == TEXT) {
            spannable.clear();
            spannable.append(tempEditable);
        }
    }

    /**
     * Returns false, changing nothing, when no drawable exists for the key, so callers can try a
     * shorter key. Otherwise IMAGE mode sets a span over start..end, and TEXT mode swaps the range
     * in the temp copy.
     */
    private boolean doReplace(Editable spannable, Editable tempSpannable,
                              List<Integer> lenList, String key, int start, int end,
                              int transType, int h, boolean spanWithGap) {

        // Always asks for the animated-first form; system emoji are never forced static.
        Drawable d = getImageDrawable(key, false);
        if (d == null) {
            return false;
        }

        if (transType == IMAGE) {
            if (h == -1) {
                h = context.getResources().getDimensionPixelSize(R.dimen.solrofen_face_img_w_small);
            }
            d.setBounds(0, 0, width, width);
            SizableImageSpan imageSpan = new SizableImageSpan(d,
                    DynamicDrawableSpan.ALIGN_BOTTOM, h, spanWithGap);
            spannable.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // 在tempSpannable上替换为[emoji], lenList记录已替换的原长度, 用于修正后续位置
            int len = end - start;
            // Each earlier swap changed the copy's length by EMOJI_LEN minus its original length,
            // so that sum is taken back out of the original start.
            int total = 0;

            for (int i = 0; i < lenList.size(); i++) {
                total += lenList.get(i);
            }

            // For example, units at 1..3 replaced first give lenList [2]. A later pair at original
            // 4 maps to 4 - 2 + 1 * 7 = 9 in the copy, which is right after "a[emoji]b".
            start = start - total + lenList.size() * EMOJI_LEN;
            end = start + len;
            tempSpannable.replace(start, end, REPLACE_EMOJI);
            lenList.add(len);
        }
        return true;
    }

    @Override
    public Drawable getImageDrawable(String key, boolean preferStatic) {
        Drawable span = null;
        if (key != null && !"".equals(key)) {
            // Static lookups use the key plus ".png" as cache key, so the static and animated
            // drawables for the same name are cached separately.
            if (preferStatic) {
                span = emojiCache.get(key + ".png");
            } else {
                span = emojiCache.get(key);
            }
            if (span == null) {
                span = getLocalDrawable(key, preferStatic);
                if (span != null) {
                    if (preferStatic) {
                        emojiCache.put(key + ".png", span);
                    } else {
                        emojiCache.put(key, span);
                    }
                }
            } else if (span instanceof CloneableaAnimationDrawable) {
                span = ((CloneableaAnimationDrawable) span).clone();
            }
        }
        return span;
    }

    /**
     * Formats the mapped number and extension. For example, a key mapped to 12 with "png" gives
     * "12.png". Unknown keys give null.
     */
    @Override
    public String getEmojiFileName(String key, String ext) {
        int[] pos = mapEmojiPos.get(key.hashCode());
        if (null == pos) {
            return null;
        }
        return String.format(Locale.US, "%d.%s", pos[0], ext);
    }

    @Override
    public boolean containEmoji(String emoji) {
        if (TextUtils.isEmpty(emoji)) return false;
        // Keys are stored with uppercase hex, so lower-case input is normalised before the hash
        // lookup.
        emoji = emoji.toUpperCase();
        return mapEmojiPos.get(emoji.hashCode()) != null;
    }

    /**
     * Calls loadEmoji first so the tables exist even when this runs before afterInject finishes.
     */
    private Drawable getLocalDrawable(String key, boolean preferStatic) {
        loadEmoji();
        // Once SDK emoticons are loaded, only they are searched and the file-based emoji lookup
        // below is never reached.
        if (customizeEmojiMap != null) {
            return getCustomizedDrawable(key);
        }
        try {
            // Static preference tries PNG first, then APNG and GIF.
            if (preferStatic) {
                Drawable target;
                if ((target = getPngDrawable(key)) == null) {
                    if ((target = getApngDrawable(key)) == null) {
                        target = getGifDrawable(key);
                    }
                }
                return target;
            } else {
                // Animated preference tries APNG, then GIF, and falls back to PNG.
                Drawable target;
                if ((target = getApngDrawable(key)) == null) {
                    target = getGifDrawable(key);
                }
                if (target == null) {
                    target = getPngDrawable(key);
                }
                return target;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Values starting with the asset scheme are read from app assets with the scheme prefix
     * removed. Any other value is treated as a file path. Both produce a static BitmapDrawable.
     */
    @Nullable
    private Drawable getCustomizedDrawable(String key) {
        String path = customizeEmojiMap.get(key);
        if (path != null) {
            if (path.startsWith(Scheme.ASSET.toString())) {
                AssetManager assetManager = context.getAssets();

                InputStream is = null;
                try {
                    is = assetManager.open(path.replace(Scheme.ASSET.toString(), ""));
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    return new BitmapDrawable(context.getResources(), bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                File imageFile = new File(path);
                if (imageFile.exists()) {
                    return new BitmapDrawable(context.getResources(),
                            BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                }
            }
        }
        return null;
    }

    /**
     * Loads "<number>.png" from the emoji data directory, or returns null when that file does not
     * exist.
     */
    private Drawable getPngDrawable(String key) {
        String fileName = getEmojiFileName(key, "png");
        File imageFile = fileHandler.getFilePathByType(IFileHandler.DataDir.EMOJI, fileName);

        if (imageFile.exists()) {
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
        }

        return null;
    }

    private Drawable getGifDrawable(String key) {
        String fileName = getEmojiFileName(key, "gif");
        try {
            File imageFile = fileHandler.getFilePathByType(IFileHandler.DataDir.EMOJI, fileName);
            if (!imageFile.exists()) return null;
            // The GifDrawable gets the default face width along with the stream and file name.
            return new GifDrawable(new FileInputStream(imageFile), fileName, width);
        } catch (Exception e1) {
            Utils.debug("getLocalDrawable e1 : " + e1.getMessage());
            return null;
        }
    }

    /**
     * Reads "<number>.apng" from the emoji data directory through PngAndroid. Any failure is
     * logged and gives null, so the caller moves on to the next format.
     */
    private Drawable getApngDrawable(String key) {
        String fileName = getEmojiFileName(key, "apng");
        try {
            File imageFile = fileHandler.getFilePathByType(IFileHandler.DataDir.EMOJI, fileName);
            if (!imageFile.exists()) return null;
            return PngAndroid.readDrawable(context, new FileInputStream(imageFile));
        } catch (Exception e1) {
            Utils.debug("getLocalDrawable e1 : " + e1.getMessage());
            return null;
        }
    }

    /**
     * Digit table for the uppercase hex keys built in decodeEmojiInText.
     */
    private static String HEXSTR = "0123456789ABCDEF";

    /**
     * Idempotent; each table is built only while its field is still null. If the SDK has no
     * emoticons yet, customizeEmojiMap stays null, so every later call checks the SDK again.
     */
    @Override
    public void loadEmoji() {
        if (mapEmojiPos == null) {
            mapEmojiPos = new SparseArray<>(900);

            AssetManager assetManager = context.getAssets();

            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader configReader = null;
            String line = null;
            String key = null;

            try {
                is = assetManager.open("emoji_ini");
                isr = new InputStreamReader(is);
                configReader = new BufferedReader(isr);
                // Each line of "emoji_ini" is "name=number". The name's hashCode becomes the
                // SparseArray key and the number is parsed into a one-element array.
                do {
                    line = configReader.readLine();
                    if (line != null) {
                        int index = line.indexOf('=');
                        if (index != 0) {
                            key = line.substring(index + 1);
                            // A non-numeric value throws and ends the load, but lines read before
                            // it stay in the map.
                            mapEmojiPos.put(line.substring(0, index).hashCode(), new int[]{Integer
                                    .parseInt(key)});
                        }
                    }
                } while (line != null);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            } finally {
                if (configReader != null) {
                    try {
                        configReader.close();
                        configReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (isr != null) {
                    try {
                        isr.close();
                        isr = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        //<人造脸>
        if (customizeEmojiMap == null) {
            // Collects every small emoticon from every tab into a name-to-icon-path map. A later
            // duplicate name overwrites the earlier one.
            CGSDKInternal cgsdkInternal = CGSDKClientImpl.getInternalInstance();
            EmoticonHandler emoticonHandler = cgsdkInternal.getEmoticonHandler();

            if (emoticonHandler != null) {
                List<EmoticonHandler.EmoticonTab<EmoticonHandler.SmallEmotionData>> emoticonTabs
                        = emoticonHandler.getSmallEmoticons();
                if (emoticonTabs != null && emoticonTabs.size() > 0) {
                    customizeEmojiMap = new HashMap<>();
                    for (EmoticonHandler.EmoticonTab<EmoticonHandler.SmallEmotionData> emoticonTab : emoticonTabs) {
                        List<EmoticonHandler.SmallEmotionData> emoticonDatas = emoticonTab.getEmoticonDatas();
                        if (emoticonDatas != null) {
                            for (EmoticonHandler.SmallEmotionData smallEmotionData : emoticonDatas) {
                                customizeEmojiMap.put(smallEmotionData.getName(), smallEmotionData.getIconPath());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Files an animated span under its view's Context, creating that Context's set on first use.
     */
    private void addAnimationSpanToMap(Context context, AnimationSpan span) {
        Set<AnimationSpan> spanSet = animationSpanMap.get(context);
        if (spanSet == null) {
            spanSet = new WeakHashSet<>();
            animationSpanMap.put(context, spanSet);
        }
        spanSet.add(span);
    }

    /**
     * Resumes every span recorded for the Context. Any exception during iteration is printed, not
     * thrown.
     */
    @Override
    public void resumeAllAnimationSpans(Context context) {
        try {
            Set<AnimationSpan> spanSet = animationSpanMap.get(context);
            if (spanSet != null) {
                for (AnimationSpan span : spanSet) {
                    span.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart to resumeAllAnimationSpans, for example when the Context's screen stops showing.
     * A Context with no spans is a no-op.
     */
    @Override
    public void pauseAllAnimationSpans(Context context) {
        try {
            Set<AnimationSpan> spanSet = animationSpanMap.get(context);
            if (spanSet != null) {
                for (AnimationSpan span : spanSet) {
                    span.pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
