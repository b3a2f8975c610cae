/*
 * Two threads share the frame state through frameLock. Any thread may call render(), which copies
 * the planes into direct buffers, recomputes the texture coordinates and marks both dirty. On the
 * GL thread, onDraw() creates the three plane textures on first use, uploads dirty planes, copies
 * the coordinates into the vertex buffer, then draws. The shader can average a 5x5 neighbourhood
 * inside a blur rect and can multiply alpha by a mask texture. The mask bitmap is handed over
 * through a volatile field and turned into a texture on the GL thread.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import me.torrenor.voip.VoipImage;

/**
 * Draws YUV video frames in a rectangle: the Y and chroma planes go into luminance textures and
 * the fragment shader turns them into RGB. render() may be called from any thread; it only copies
 * the frame, and the next draw on the GL thread uploads it.
 *
 * yuvType 0 is I420 (Y plane, then U, then V, each chroma plane a quarter of Y); any other value
 * is NV21 (Y plane, then interleaved V/U pairs).
 */
public class GLYUVVideoView extends GLBaseView<GLSolidRectBoard> {
    /** The rectangle's corners in GLBitmapView's order and texture orientation. */
    private static final float[] CORNERS = {1f, 0f, 0f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Guards the plane buffers, frame size and type, the dirty flags, and the coordinates together
     * with the mirror, turn, scale and zoom center they come from.
     */
    private final Object frameLock = new Object();
    private int yuvType;
    /**
     * Clamped to at least 1 in the constructor, so setBlurRect never divides by zero.
     */
    private final int viewWidth;
    private final int viewHeight;
    private ByteBuffer yPlane;
    private ByteBuffer chromaPlane;
    private int frameWidth;
    private int frameHeight;
    private int frameType;
    /**
     * Set by render() and cleared after upload, so an unchanged frame is not uploaded again on
     * every draw.
     */
    private boolean frameDirty;
    /**
     * Four corners times (s, t). They are computed under frameLock and copied into
     * textureCoordinatesBuffer on the GL thread.
     */
    private final float[] coordinates = new float[8];
    private boolean coordinatesDirty;
    private boolean mirror;
    /**
     * Always 0..3 after the & 3 in render().
     */
    private int quarterTurns;
    /**
     * Never zero or negative: both render() and setScale() replace such a value with 1.
     */
    private float scale = 1f;
    /**
     * Zoom center in 0..1 view coordinates. It starts at the middle and is kept when render()
     * receives a null pointF.
     */
    private final PointF zoomCenter = new PointF(0.5f, 0.5f);
    private boolean hasVideo = true;
    /**
     * x1, y1, x2, y2. It starts at all zeros, so the shader's test blur_rect.z > blur_rect.x fails
     * and no blur is drawn.
     */
    private final float[] blurRect = new float[4];
    private final float[] blurStep = new float[2];
    /**
     * Handed over from any thread to the GL thread. If it is set twice before a draw, only the
     * last bitmap becomes a texture.
     */
    private volatile BitmapData pendingMask;
    /**
     * Reference counted through addCount. This view gives up its count when the mask is replaced
     * or the view is destroyed.
     */
    private Texture maskTexture;
    /**
     * Stays null until the first draw after a frame arrives, because texture creation needs the GL
     * context.
     */
    private int[] planeTextures;

    private int yHandle, uHandle, vHandle, maskHandle, nv21Handle, hasMaskHandle, alphaHandle,
            blurRectHandle, blurStepHandle;

    /**
     * @param width  the view's width in pixels
     * @param height the view's height in pixels
     */
    public GLYUVVideoView(RectF rectF, PointF pointF, GLBaseFrame glBaseFrame, int yuvType, int width, int height) {
        super(rectF, pointF, glBaseFrame, HAVETEXTTURE);
        this.yuvType = yuvType;
        // A width or height of 0 or less is stored as 1.
        this.viewWidth = Math.max(width, 1);
        this.viewHeight = Math.max(height, 1);
    }

    @Override
    protected void initParams() {
        // Cloned so that changes to the instance's arrays never touch the shared static CORNERS.
        textureCoordinates = CORNERS.clone();
        // The mask covers the view as a bitmap would, whatever the video's rotation or zoom; the
        // blur rect is given in the same 0..1 coordinates.
        textureMaskCoordinates = CORNERS.clone();
        // Two triangles, 0-3-2 and 0-2-1, cover the quad.
        drawList = new short[]{0, 3, 2, 0, 2, 1};
        // rgbAt samples Y, then uses mix with the nv21 uniform to pick the chroma. With nv21 at 1,
        // u comes from the alpha channel of u_tex and v from its luminance, and v_tex still gets
        // sampled but has zero weight. With nv21 at 0, u and v come from separate textures. Inside
        // a non-empty blur rect, tested in mask coordinates, 25 samples spaced blur_step apart are
        // averaged. The output is premultiplied (rgb * a), which matches the GL_ONE blend set in
        // onDraw().
        fragmentShaderCode =
                "precision mediump float;" +
                "varying vec2 v_TexCoordinate;" +
                "varying vec2 mask_v_texcoord;" +
                "uniform sampler2D y_tex;" +
                "uniform sampler2D u_tex;" +
                "uniform sampler2D v_tex;" +
                "uniform sampler2D mask_tex;" +
                "uniform float nv21;" +
                "uniform float has_mask;" +
                "uniform highp float s_alpha;" +
                "uniform vec4 blur_rect;" +
                "uniform vec2 blur_step;" +
                "vec3 rgbAt(vec2 p) {" +
                "  float y = 1.1643 * (texture2D(y_tex, p).r - 0.0625);" +
                "  vec4 c = texture2D(u_tex, p);" +
                "  float u = mix(c.r, c.a, nv21) - 0.5;" +
                "  float v = mix(texture2D(v_tex, p).r, c.r, nv21) - 0.5;" +
                "  return clamp(vec3(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u), 0.0, 1.0);" +
                "}" +
                "void main() {" +
                "  vec2 m = mask_v_texcoord;" +
                "  vec3 rgb;" +
                "  if (blur_rect.z > blur_rect.x && m.x >= blur_rect.x && m.x <= blur_rect.z" +
                "      && m.y >= blur_rect.y && m.y <= blur_rect.w) {" +
                "    rgb = vec3(0.0);" +
                "    for (int i = -2; i <= 2; i++) {" +
                "      for (int j = -2; j <= 2; j++) {" +
                "        rgb += rgbAt(v_TexCoordinate + vec2(float(i), float(j)) * blur_step);" +
                "      }" +
                "    }" +
                "    rgb = rgb / 25.0;" +
                "  } else {" +
                "    rgb = rgbAt(v_TexCoordinate);" +
                "  }" +
                "  float a = s_alpha;" +
                "  if (has_mask > 0.5) a = a * texture2D(mask_tex, m).a;" +
                "  gl_FragColor = vec4(rgb * a, a);" +
                "}";
    }

    @Override
    protected GLSolidRectBoard createGLRect() {
        return new GLSolidRectBoard(getRelativeRect());
    }

    @Override
    protected void onGetBindAttrs() {
        // Uniform locations are looked up once the program exists. A name the compiler drops gives
        // -1, and glUniform calls on location -1 are ignored.
        int program = glBaseBoard.program;
        yHandle = GLES20.glGetUniformLocation(program, "y_tex");
        uHandle = GLES20.glGetUniformLocation(program, "u_tex");
        vHandle = GLES20.glGetUniformLocation(program, "v_tex");
        maskHandle = GLES20.glGetUniformLocation(program, "mask_tex");
        nv21Handle = GLES20.glGetUniformLocation(program, "nv21");
        hasMaskHandle = GLES20.glGetUniformLocation(program, "has_mask");
        alphaHandle = GLES20.glGetUniformLocation(program, "s_alpha");
        blurRectHandle = GLES20.glGetUniformLocation(program, "blur_rect");
        blurStepHandle = GLES20.glGetUniformLocation(program, "blur_step");
    }

    //region frames, called from any thread
    public int render(VoipImage image, boolean mirror, int angle, int videoType, PointF pointF, float scaleValue) {
        // A null image is rejected before anything is copied.
        if (image == null) {
            return -1;
        }
        // The timestamp is always passed as 0 on this path, and pointF and scaleValue are
        // forwarded as given.
        return render(image.data, image.width, image.height, mirror, angle, videoType, 0, pointF, scaleValue);
    }

    public int render(VoipImage image, boolean mirror, int angle, int videoType) {
        // Passing null for the point and the current scale keeps the zoom as it is.
        return render(image, mirror, angle, videoType, null, scale);
    }

    public int render(byte[] data, int width, int height, boolean mirror, int angle, int videoType, float timestamp) {
        return render(data, width, height, mirror, angle, videoType, timestamp, null, scale);
    }

    /**
     * Copies one frame for the next draw.
     *
     * @param mirror     flip left and right; only a front-camera frame (videoType 0) is mirrored
     * @param angle      the frame's clockwise rotation, in quarter turns (0-3) or degrees
     * @param videoType  0 for a front-camera frame, 1 for any other
     * @param pointF     the zoom center in 0..1 view coordinates, or null for the current one
     * @param scaleValue zoom factor, 1 shows the whole frame
     * @return 0, or -1 when the data is missing or shorter than the frame size
     */
    public int render(byte[] data, int width, int height, boolean mirror, int angle, int videoType, float timestamp,
                      PointF pointF, float scaleValue) {
        // Example: 640x480 gives 320 * 240 * 2 = 153600 chroma bytes, so data must hold at least
        // 307200 + 153600 = 460800 bytes.
        int chromaLength = chromaLength(width, height);
        if (data == null || width <= 0 || height <= 0 || data.length < width * height + chromaLength) {
            return -1;
        }
        synchronized (frameLock) {
            // Buffers are reallocated only when the frame size changes. Same-size frames reuse
            // them, and the lock keeps the GL thread from uploading while a buffer is swapped.
            if (yPlane == null || yPlane.capacity() != width * height) {
                yPlane = ByteBuffer.allocateDirect(width * height);
            }
            if (chromaPlane == null || chromaPlane.capacity() != chromaLength) {
                chromaPlane = ByteBuffer.allocateDirect(chromaLength);
            }
            yPlane.clear();
            // flip() sets the limit to the bytes written and the position back to 0, ready for
            // glTexImage2D.
            yPlane.put(data, 0, width * height).flip();
            chromaPlane.clear();
            // The chroma bytes start right after the Y plane in the source array.
            chromaPlane.put(data, width * height, chromaLength).flip();
            frameWidth = width;
            frameHeight = height;
            // yuvType is captured together with the frame, so a later setYuvType() does not change
            // how an already copied frame is read.
            frameType = yuvType;
            frameDirty = true;
            // A frame with any videoType other than 0 is never mirrored, whatever the caller asks.
            this.mirror = mirror && videoType == 0;
            // Values above 3 are taken as degrees. For example, 270 gives 270 / 90 = 3, 360 gives
            // 4 & 3 = 0, and 45 gives 0. Values 0-3 are taken as quarter turns directly.
            this.quarterTurns = (angle > 3 ? angle / 90 : angle) & 3;
            if (pointF != null) {
                zoomCenter.set(pointF.x, pointF.y);
            }
            // A scale of zero or less becomes 1, so the whole frame is shown.
            this.scale = scaleValue > 0 ? scaleValue : 1f;
            // Recomputed inside the lock, so onDraw() never sees coordinates that mix old and new
            // settings.
            updateCoordinates();
        }
        return 0;
    }

    private static int chromaLength(int width, int height) {
        // Rounds up for odd sizes. For example, 5x3 gives 3 * 2 * 2 = 12 bytes: 6 for U plus 6 for
        // V in I420, or 6 V/U pairs in NV21.
        return ((width + 1) / 2) * ((height + 1) / 2) * 2;
    }

    /**
     * Texture coordinates for the four corners: mirrored, zoomed about the center (kept far enough
     * inside that the zoomed window stays within the frame), then turned by quarterTurns.
     */
    private void updateCoordinates() {
        // Half the width of the visible window in texture units. For example, scale 2 gives 0.25,
        // so a quarter on each side of the center is shown.
        float half = 0.5f / scale;
        // The center is in view coordinates; turn and mirror it into texture coordinates as the corners are.
        float px = zoomCenter.x - 0.5f;
        float py = zoomCenter.y - 0.5f;
        // Each turn maps (px, py) to (py, -px). For example, a zoom center of (0.75, 0.5) gives
        // (0.25, 0), and after one turn (0, -0.25).
        for (int i = 0; i < quarterTurns; i++) {
            float x = px;
            px = py;
            py = -x;
        }
        if (mirror) {
            px = -px;
        }
        // Example with scale 2 (half 0.25): a center x of 0.9 is clamped to 0.75, so the window
        // spans 0.5..1 instead of running past the frame edge.
        float cx = Math.min(Math.max(0.5f + px, half), 1 - half);
        float cy = Math.min(Math.max(0.5f + py, half), 1 - half);
        for (int i = 0; i < 4; i++) {
            // Vertex i takes the texture corner (i + quarterTurns) & 3, which turns the picture on
            // the quad in quarter steps.
            int corner = ((i + quarterTurns) & 3) * 2;
            // Mirroring flips only s, the horizontal texture axis.
            float s = mirror ? 1 - CORNERS[corner] : CORNERS[corner];
            float t = CORNERS[corner + 1];
            // For example, with cx 0.75, scale 2 and s 1, this gives 0.75 + 0.5 / 2 = 1.0, the
            // right edge of the frame.
            coordinates[i * 2] = cx + (s - 0.5f) / scale;
            coordinates[i * 2 + 1] = cy + (t - 0.5f) / scale;
        }
        // Tells the GL thread to copy the new coordinates on its next draw.
        coordinatesDirty = true;
    }
    //endregion

    //region drawing, on the GL thread
    @Override
    protected void onDraw() {
        // The frame's update() runs even on draws that end early below.
        if (!glBaseBoard.isDestroying) {
            glBaseFrame.update();
        }
        // Returning here also skips the mask handoff and the frame upload. That work waits until a
        // draw gets past this check.
        if (!hasVideo || insTransparent()) {
            return;
        }
        if (pendingMask != null) {
            if (maskTexture != null) {
                // The old mask's reference is released before the new one is taken, so the count
                // stays balanced.
                maskTexture.addCount(-1);
            }
            maskTexture = getTexture(pendingMask);
            pendingMask = null;
        }
        boolean nv21;
        synchronized (frameLock) {
            // A frameWidth of 0 means no frame has arrived yet. The method returns before any
            // plane texture is created.
            if (frameWidth == 0) {
                return;
            }
            if (planeTextures == null) {
                // Created here and not in render(), because GL calls need the GL thread's context.
                planeTextures = createPlaneTextures();
            }
            // Read from frameType, the type stored with the frame, not from the current yuvType.
            nv21 = frameType != 0;
            if (frameDirty) {
                // The upload runs under the lock, so render() cannot refill the buffers halfway
                // through. A render() call blocks until the upload is done.
                uploadFrame(nv21);
                frameDirty = false;
            }
            if (coordinatesDirty) {
                textureCoordinatesBuffer.position(0);
                // put() leaves the position after the data, so it is reset to 0 for
                // glVertexAttribPointer.
                textureCoordinatesBuffer.put(coordinates).position(0);
                coordinatesDirty = false;
            }
        }
        // An id of 0 or less is treated as having no mask.
        boolean hasMask = maskTexture != null && maskTexture.id > 0;

        GLES20.glUseProgram(glBaseBoard.program);
        // Premultiplied blending, matching the shader's rgb * a output. This blend state is left
        // set after the draw.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(glBaseBoard.positionHandle);
        GLES20.glVertexAttribPointer(glBaseBoard.positionHandle, GLBaseBoard.COORDINATES_PER_VERTEX, GLES20.GL_FLOAT,
                false, GLBaseBoard.VERTEX_STRIDE, glBaseBoard.vertexBuffer);
        textureCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(glBaseBoard.textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, textureCoordinatesBuffer);
        GLES20.glEnableVertexAttribArray(glBaseBoard.textureCoordinateHandle);
        textureMaskCoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(glBaseBoard.textureMaskCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, textureMaskCoordinatesBuffer);
        GLES20.glEnableVertexAttribArray(glBaseBoard.textureMaskCoordinateHandle);

        // Units 0-2 hold the planes, and the sampler index passed with each unit must match that
        // unit's number.
        bindTexture(GLES20.GL_TEXTURE0, planeTextures[0], yHandle, 0);
        bindTexture(GLES20.GL_TEXTURE1, planeTextures[1], uHandle, 1);
        bindTexture(GLES20.GL_TEXTURE2, planeTextures[2], vHandle, 2);
        // The mask is bound only when it exists. has_mask stops the shader from reading it
        // otherwise.
        if (hasMask) {
            bindTexture(GLES20.GL_TEXTURE3, maskTexture.id, maskHandle, 3);
        }
        GLES20.glUniform1f(nv21Handle, nv21 ? 1f : 0f);
        GLES20.glUniform1f(hasMaskHandle, hasMask ? 1f : 0f);
        GLES20.glUniform1f(alphaHandle, getRealAlpha());
        // The blur settings are sent on every draw, so setBlurRect() takes effect on the next draw
        // without a flag.
        GLES20.glUniform4fv(blurRectHandle, 1, blurRect, 0);
        GLES20.glUniform2fv(blurStepHandle, 1, blurStep, 0);
        GLES20.glUniformMatrix4fv(glBaseBoard.mvpMatrixHandle, 1, false, glBaseBoard.getMatrix(), 0);

        drawListBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawList.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
        GLES20.glDisableVertexAttribArray(glBaseBoard.positionHandle);
        GLES20.glDisableVertexAttribArray(glBaseBoard.textureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(glBaseBoard.textureMaskCoordinateHandle);
        // Unit 0 is made active again, so later GL code does not bind into unit 3.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private static void bindTexture(int unit, int texture, int handle, int index) {
        GLES20.glActiveTexture(unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(handle, index);
    }

    private static int[] createPlaneTextures() {
        int[] textures = new int[3];
        // Linear filtering with no mipmaps, and clamp-to-edge wrapping. OpenGL ES 2.0 requires
        // both for non-power-of-two textures such as video planes.
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        return textures;
    }

    /**
     * Y into texture 0. I420: U into texture 1 and V into texture 2; NV21: the V/U pairs into
     * texture 1 as luminance (V) and alpha (U).
     */
    private void uploadFrame(boolean nv21) {
        // Rounded up to match chromaLength. For example, a width of 641 gives 321.
        int chromaWidth = (frameWidth + 1) / 2;
        int chromaHeight = (frameHeight + 1) / 2;
        // Alignment 1 is needed because a plane row of odd width is not a multiple of 4 bytes; the
        // default alignment of 4 would skew every row.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        yPlane.position(0);
        upload(planeTextures[0], GLES20.GL_LUMINANCE, frameWidth, frameHeight, yPlane);
        chromaPlane.position(0);
        if (nv21) {
            // GL_LUMINANCE_ALPHA reads 2 bytes per texel: the first byte (V in NV21) becomes
            // luminance and the second (U) becomes alpha, which is how rgbAt reads them.
            upload(planeTextures[1], GLES20.GL_LUMINANCE_ALPHA, chromaWidth, chromaHeight, chromaPlane);
        } else {
            upload(planeTextures[1], GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, chromaPlane);
            // In I420 the V plane begins chromaWidth * chromaHeight bytes into the chroma buffer.
            chromaPlane.position(chromaWidth * chromaHeight);
            upload(planeTextures[2], GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, chromaPlane);
        }
    }

    private static void upload(int texture, int format, int width, int height, ByteBuffer pixels) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // glTexImage2D reallocates the texture on every upload, so a change in frame size needs no
        // extra handling.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    @Override
    protected void beforeDestroy() {
        // The base class cleanup runs first, then this view's own textures are released.
        super.beforeDestroy();
        if (planeTextures != null) {
            GLES20.glDeleteTextures(planeTextures.length, planeTextures, 0);
            planeTextures = null;
        }
        if (maskTexture != null) {
            // The shared texture is deleted by GLBaseView.destroyTextures() once unreferenced.
            maskTexture.addCount(-1);
            maskTexture = null;
        }
    }
    //endregion

    //region settings
    /**
     * The part of the view between (x1, y1) and (x2, y2), in 0..1 view coordinates, is drawn
     * blurred over blurRadius pixels; an empty rect (x2 <= x1) turns the blur off.
     */
    public void setBlurRect(float x1, float y1, float x2, float y2, int blurRadius) {
        // The values are stored as given, without reordering. Only the shader test x2 > x1 decides
        // whether any blur happens.
        blurRect[0] = x1;
        blurRect[1] = y1;
        blurRect[2] = x2;
        blurRect[3] = y2;
        // Five taps per axis spread over the radius.
        blurStep[0] = blurRadius / 2f / viewWidth;
        blurStep[1] = blurRadius / 2f / viewHeight;
    }

    public void setScale(float scale) {
        synchronized (frameLock) {
            // Same rule as in render(): zero or less becomes 1. The lock is needed because
            // render() and onDraw() read scale and the coordinates.
            this.scale = scale > 0 ? scale : 1f;
            updateCoordinates();
        }
    }

    /**
     * Takes effect with the next frame.
     */
    public void setYuvType(int yuvType) {
        // Only render() reads yuvType, copying it into frameType, so the frame already stored
        // keeps its own type.
        this.yuvType = yuvType;
    }

    /**
     * While false nothing is drawn, so whatever lies beneath shows.
     */
    public void setHasVideo(boolean hasVideo) {
        // onDraw() checks this flag before it handles the mask or uploads a frame, so that work is
        // put off too.
        this.hasVideo = hasVideo;
    }

    /**
     * The bitmap's alpha masks the view; the texture is made on the next draw, on the GL thread.
     */
    public void loadMaskTexture(BitmapData bitmapData) {
        // Replaces any mask that has not yet been picked up. Only the GL thread turns it into a
        // texture.
        pendingMask = bitmapData;
    }
    //endregion
}
