/*
 * Base for one drawable OpenGL ES element. It owns a board of type T, optional texture-coordinate
 * and index buffers, a fragment shader, an optional animation and a position given by a base point
 * inside an optional frame. The constructor only runs initParams and stores its arguments.
 * create() must then be called once to fill the direct buffers, build the board, create and link
 * the program and fetch handles, calling the hooks in a fixed order. On each frame draw() steps
 * the animation, skips hidden views, builds the matrix lazily and hands over to onDraw. Textures
 * and fragment shaders sit in per-thread maps keyed by bitmap name and by view class name, and
 * textures carry a reference count that destroyTextures checks.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.torrenor.mobilecg.util.Utils;

public abstract class GLBaseView<T extends GLBaseBoard>{

    /**
     * Source retention means the annotation only guides static checks on int arguments and fields,
     * so it costs nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONTEXTURE,HAVETEXTTURE})
    public @interface TextureType{}
    public final static int NONTEXTURE=1;
    public final static int HAVETEXTTURE=2;
    protected T glBaseBoard;
    /**
     * Keyed by bitmap name and kept per thread, so each thread that issues GLES20 calls only sees
     * the textures it created itself.
     */
    public final static ThreadLocal<Map<String,Texture>> bitmapTexturesLocal=new ThreadLocal<>();
    /**
     * Reused scratch array: calculateMatrix passes it to the renderer's getMMVPMatrix, keeps what
     * comes back and transforms that in place.
     */
    private float[] matrix=new float[16];
    /**
     * Subclasses replace this default in initParams, and the buffer is sized from whatever array
     * is present at the first load.
     */
    protected float[] textureCoordinates=new float[16];
    protected FloatBuffer textureCoordinatesBuffer;
    protected short[] drawList;
    protected float[] textureMaskCoordinates=new float[16];
    protected FloatBuffer textureMaskCoordinatesBuffer;
    @TextureType
    protected int textureType;
    protected Texture bitmapTexture;
    /**
     * Maps a view class name to a compiled fragment shader id, so views of one class on one thread
     * compile their shader once.
     */
    private final static ThreadLocal<Map<String,Integer>> fragmentShaderThreadLocal=new ThreadLocal<>();
    protected int fragmentShader;
    /**
     * Degrees, as Matrix.rotateM expects, applied about the negative z axis.
     */
    protected int angle=0;
    protected String fragmentShaderCode;
    protected ShortBuffer drawListBuffer;
    protected GLBaseFrame glBaseFrame;
    protected GLBaseAnimation glAnimation;
    protected RectF borderRectF;
    protected PointF basePointF;
    /**
     * Offsets added to the border rectangle in getRelativeRect before the base point is
     * subtracted.
     */
    protected float basePointTransX;
    protected float basePointTransY;
    /**
     * Multiplied by the frame alpha in getRealAlpha, and any result below 0.001 counts as fully
     * transparent.
     */
    protected float alpha=1;
    private float scaleX=1,scaleY=1,scaleZ=1;
    private boolean destroying=false;
    protected boolean visible=true;

    //region abstract and hook method
    protected abstract void initParams();

    protected abstract void onDraw();

    /**
     * Called by create after the buffers are filled, and the returned board has create() called on
     * it at once.
     */
    protected abstract T createGLRect();

    /**
     * Called after the program is linked, which is when attribute and uniform locations become
     * valid.
     */
    protected abstract void onGetBindAttrs();

    protected void beforeCreate(){

    }

    /**
     * Runs once the board exists but before the program is created, e.g. for loading a texture.
     */
    protected void afterCreateGLRect(){

    }

    protected void afterCreate(){

    }

    //endregion

    //region construction method
    public GLBaseView(@NonNull RectF borderRectF,@NonNull PointF basePointF, @TextureType int textureType){
        this(borderRectF,basePointF,null,textureType);
    }

    /**
     * Looks only at this view's own alpha and visibility, not at the frame alpha that draw also
     * applies.
     */
    public boolean insTransparent(){
        return alpha<0.001f||!visible;
    }

    public GLBaseView(@NonNull RectF borderRectF,@NonNull PointF basePointF,
                         @Nullable GLBaseFrame glBaseFrame, @TextureType int textureType){
        initParams();
        this.textureType=textureType;
        this.borderRectF=borderRectF;
        this.basePointF=basePointF;
        this.glBaseFrame=glBaseFrame;
    }

    /**
     * The order matters: the board must exist before initProgram stores a program id on it, and
     * the fragment shader can only be attached to that program.
     */
    public final void create(){
        beforeCreate();
        // Buffer errors are printed and swallowed, so creation continues even when coordinates are
        // missing.
        try {
            if(textureType==HAVETEXTTURE){
                loadTextureCoordinatesBuffer();
            }
            loadDrawListBuffer();
        } catch (ParamIsNullException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        glBaseBoard=createGLRect();
        glBaseBoard.create();
        afterCreateGLRect();
        // Keeps a program id the board already holds and only creates one when it is 0.
        initProgram();
        try {
            initFragmentShader();
        } catch (ParamIsNullException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        afterCreate();
    }

    /**
     * For example, alpha 0.5 in a frame with alpha 0.4 gives 0.2.
     */
    float getRealAlpha(){
        return alpha*glBaseFrame.getFrameAlpha();
    }

    public final void draw(){
        if(destroying){
            return;
        }

        // The animation is stepped before the alpha test, so an animation that raises alpha from 0
        // still makes progress while the view is invisible.
        if(glAnimation!=null){
            if(glBaseBoard.isDestroying){
                Utils.debug("CallService liveActivity destroying,no animation");
            }else {
                // Locking on the animation object serialises the step with any other code that
                // synchronises on the same object.
                synchronized (glAnimation){
                    glAnimation.doAnimation();
                }
            }
        }
        if(getRealAlpha()<0.001f){
            return;
        }
        // With no frame the view is always treated as active.
        if(visible&&(glBaseFrame==null||glBaseFrame.isActive())) {
            // The matrix is built on the first visible draw; after that the angle and scale
            // setters rebuild it.
            if (glBaseBoard.getMatrix() == null) {
                loadMatrix();
            }
            onDraw();
        }
    }
    //endregion

    //region buffer and shader method
    private void loadTextureCoordinatesBuffer()throws ParamIsNullException {
        if(textureType==NONTEXTURE){
            return;
        }
        if(textureCoordinates==null){
            throw new ParamIsNullException("textureCoordinates");
        }
        // Allocated only once, so later coordinate arrays must not be longer than the first, or
        // put throws BufferOverflowException. Direct native-order buffers are what the GLES20
        // pointer calls read from.
        if (textureCoordinatesBuffer == null) {
            // (# of coordinate values * 4 bytes per float)
            textureCoordinatesBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * 4).
                    order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        textureCoordinatesBuffer.position(0);
        // put leaves the position at the end, so it is reset to 0 for GL to read from the start.
        textureCoordinatesBuffer.put(textureCoordinates).position(0);
        if(textureMaskCoordinatesBuffer==null){
            // The default 16 mask floats give a 64-byte buffer.
            textureMaskCoordinatesBuffer = ByteBuffer.allocateDirect(textureMaskCoordinates.length * 4).
                    order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        textureMaskCoordinatesBuffer.position(0);
        textureMaskCoordinatesBuffer.put(textureMaskCoordinates).position(0);
    }

    public void reloadTextureCoordinatesBuffer() throws ParamIsNullException {
        loadTextureCoordinatesBuffer();
    }

    private void loadDrawListBuffer() throws ParamIsNullException {
        // A missing index list is skipped silently, unlike missing texture coordinates, which
        // throw.
        if(drawList==null){
            return;
        }
        // A short is 2 bytes, so we allocate (# of coordinate values * 2 bytes)
        if (drawListBuffer == null) {
            // For example, 6 indices take 12 bytes.
            drawListBuffer = ByteBuffer.allocateDirect(drawList.length * 2).
                    order(ByteOrder.nativeOrder()).asShortBuffer();
        }
        drawListBuffer.position(0);
        drawListBuffer.put(drawList).position(0);
    }

    public void reloadDrawListBuffer() throws ParamIsNullException {
        loadDrawListBuffer();
    }

    private void initFragmentShader() throws ParamIsNullException {
        // Without shader source the program stays unlinked; create() only prints this exception.
        if(fragmentShaderCode==null){
            throw new ParamIsNullException("fragmentShaderCode");
        }
        if(glBaseBoard.program==0){
            initProgram();
        }
        Map<String,Integer> fragmentShaderMap=fragmentShaderThreadLocal.get();
        if( fragmentShaderMap == null) {
            fragmentShaderMap = new HashMap<>();
            fragmentShaderThreadLocal.set(fragmentShaderMap);
        }
        // fragment shaders are shared per view class on each thread
        Integer intFragmentShader=fragmentShaderMap.get(getClass().getName());
        // A cached id for this class wins. Otherwise a shader is compiled only if this view has
        // none yet, so the second view of a class on a thread reuses the first one's shader.
        if(intFragmentShader!=null){
            fragmentShader=intFragmentShader;
        }else {
            fragmentShader = fragmentShader == 0 ? GLHelper.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode) : fragmentShader;
        }
        // Attaching before linking is required, and getBindAttrs has to follow the link because
        // locations are undefined before it.
        GLES20.glAttachShader(glBaseBoard.program, fragmentShader);
        GLES20.glLinkProgram(glBaseBoard.program);
        getBindAttrs();
        fragmentShaderMap.put(getClass().getName(), fragmentShader);
    }

    private void initProgram(){
        // create empty OpenGL ES Program
        glBaseBoard.program=glBaseBoard.program==0?GLES20.glCreateProgram():glBaseBoard.program;
    }

    /**
     * Board handles first, then the subclass's own ones.
     */
    public void getBindAttrs(){
        glBaseBoard.getBindAttrs();
        onGetBindAttrs();
    }
    //endregion

    //region power method
    /** Releases the current texture reference and takes one for the given bitmap. */
    public void loadTexture(@NonNull BitmapData bitmap){
        // The old reference is released first, so reloading the same bitmap name leaves its count
        // unchanged (-1 then +1).
        if(bitmapTexture!=null){
            changeReference(bitmapTexture,false);
        }
        bitmapTexture=getTexture(bitmap);
    }

    private Map<String,Texture> getTextureMap(){
        Map<String,Texture> bitmapTextures=bitmapTexturesLocal.get();
        if(bitmapTextures==null){
            bitmapTextures=new HashMap<>();
            bitmapTexturesLocal.set(bitmapTextures);
        }
        return bitmapTextures;
    }

    private Texture getTexture(String name){
        Map<String,Texture> bitmapTextures=getTextureMap();
        return bitmapTextures.get(name);
    }

    private void changeReference(Texture texture,boolean add){
        texture.addCount(add?1:-1);
    }

    public Texture getTexture(@NonNull BitmapData bitmap){
        // A cache hit only increments the count and reuses the existing GL texture.
        Texture bitmapTexture=getTexture(bitmap.getName());
        if(bitmapTexture!=null){
            changeReference(bitmapTexture,true);
            return bitmapTexture;
        }
        bitmapTexture=new Texture(bitmap.getName());
        // Without pixels the returned Texture has id 0 and is neither counted nor cached, so
        // textureLoaded stays false.
        if(bitmap.getBitmap()==null){
            return bitmapTexture;
        }
        int[] textures = new int[1];
        // Create the textures
        GLES20.glGenTextures(1, textures, 0);
        int texture=textures[0];
        // Bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Linear filtering without mipmaps, together with clamp-to-edge wrapping, is what GLES 2.0
        // requires for non-power-of-two textures, and clamping also keeps edge texels from
        // blending with the opposite side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap.getBitmap(), 0);
        //loadok
        if (texture > 0) {
            bitmapTexture.id=texture;
            changeReference(bitmapTexture,true);
            getTextureMap().put(bitmap.getName(),bitmapTexture);
        }else {
            Utils.debug("LoadTextureFail "+bitmap.getName());
        }
        return bitmapTexture;
    }

    public void setGlAnimation(@NonNull GLBaseAnimation glAnimation) {
        // The old animation is stopped before it is replaced, so two animations never drive the
        // view at once.
        if(this.glAnimation!=null){
            this.glAnimation.stop();
        }
        this.glAnimation = glAnimation;
        this.glAnimation.bind(this);
    }

    public boolean textureLoaded(){
        return bitmapTexture!=null&&bitmapTexture.id>0;
    }
    //endregion

    //region destroy method
    public void destroy(){
        // Set first, so a draw() arriving during teardown returns at once.
        destroying=true;
        beforeDestroy();
        GLES20.glDeleteShader(fragmentShader);
        Map<String,Integer> fragmentShaderMap=fragmentShaderThreadLocal.get();
        if(fragmentShaderMap!=null){
            Integer cachedShader=fragmentShaderMap.get(getClass().getName());
            // The entry is removed only if it still holds this view's shader id, leaving entries
            // that point at another shader alone.
            if(cachedShader!=null&&cachedShader==fragmentShader){
                fragmentShaderMap.remove(getClass().getName());
            }
        }
        glBaseBoard.destroy();
    }

    public static void destroyTextures(){
        Map<String,Texture> bitmapTextures=bitmapTexturesLocal.get();
        if(bitmapTextures!=null){
            // Keys are collected and removed after the loop, since removing inside the entrySet
            // iteration would throw ConcurrentModificationException.
            List<String> deleted=new ArrayList<>();
            for (Map.Entry<String, Texture> textureEntry : bitmapTextures.entrySet()) {
                // Any texture whose count has dropped to zero or below is deleted, whichever view
                // last held it.
                if (textureEntry.getValue().getCount()<=0){
                    Utils.debug("DestroyTexture "+textureEntry.getKey());
                    GLES20.glDeleteTextures(1,new int[]{textureEntry.getValue().id},0);
                    deleted.add(textureEntry.getKey());
                }
            }
            for (String key : deleted) {
                bitmapTextures.remove(key);
            }

            bitmapTexturesLocal.set(bitmapTextures);
        }
    }

    protected void beforeDestroy(){
        // Overrides should call this, as draw() checks the board flag to stop stepping the
        // animation.
        glBaseBoard.setIsDestroying(true);
    }

    @Override
    protected void finalize() throws Throwable {
        // Only adjusts the count, with no GL call, since the collector does not run on the GL
        // thread.
        if(bitmapTexture!=null){
            bitmapTexture.addCount(-1);
        }
        super.finalize();
    }
    //endregion

    //region display method
    public RectF getRelativeRect(){
        return getRelativeRect(borderRectF,basePointF);
    }

    /**
     * Example: rect (10,20,30,40), offsets (5,0), base point (15,25) gives (0,-5,20,15), i.e. the
     * rectangle relative to the base point.
     */
    public RectF getRelativeRect(RectF rectF,PointF basePointF){
        RectF r=new RectF(rectF.left+basePointTransX,rectF.top+basePointTransY,rectF.right+basePointTransX,rectF.bottom+basePointTransY);
        r.left-=basePointF.x;
        r.right-=basePointF.x;
        r.top-=basePointF.y;
        r.bottom-=basePointF.y;
        return r;
    }

    /**
     * Rebuilds the board's vertices from the current border, offsets and base point; needs
     * create() to have run.
     */
    public void resetPosition(){
        glBaseBoard.setBorderRectF(getRelativeRect());
        glBaseBoard.calculationVertexCoordinates();
        glBaseBoard.loadVertexBuffer();
    }

    public void startGLAnimation(GLBaseAnimation glAnimation){
        setGlAnimation(glAnimation);
        startGLAnimation();
    }

    public void startGLAnimation(){
        startGLAnimationAfter(0);
    }

    public void startGLAnimationAfter(long delayMS){
        // A delay of 0 starts at once; without an animation the call does nothing.
        if(delayMS<0){
            throw new IllegalArgumentException("delayMS cannot less than 0 .");
        }
        if(glAnimation!=null){
            glAnimation.start(delayMS);
        }
    }

    public void setMatrix(float[] matrix){
        glBaseBoard.setMatrix(matrix);
    }

    //endregion

    //region get set method
    public GLBaseAnimation getGlAnimation() {
        return glAnimation;
    }

    public PointF getBasePointF() {
        return basePointF;
    }

    public void setBasePointF(@NonNull PointF basePointF) {
        this.basePointF = basePointF;
        resetPosition();
    }

    public void setBasePoint(@NonNull Point basePoint) throws ParamIsNullException {
        if(glBaseFrame==null){
            throw new ParamIsNullException("glBaseFrame");
        }
        basePointF=glBaseFrame.getBasePointF(basePoint);
        resetPosition();
    }

    public PointF point2PointF(Point basePoint){
        if(glBaseFrame==null){
            try {
                throw new ParamIsNullException("glBaseFrame");
            } catch (ParamIsNullException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return glBaseFrame.getBasePointF(basePoint);
    }

    public T getGlBaseBoard() {
        return glBaseBoard;
    }

    public RectF getBorderRectF() {
        return borderRectF;
    }

    public void setBorderRectF(@NonNull RectF borderRectF) {
        this.borderRectF = borderRectF;
        resetPosition();
    }

    public GLBaseFrame getGlFrame() {
        return glBaseFrame;
    }

    public float[] getTextureCoordinates() {
        return textureCoordinates;
    }

    public void setTextureCoordinates(@NonNull float[] textureCoordinates) {
        this.textureCoordinates = textureCoordinates;
        try {
            loadTextureCoordinatesBuffer();
        } catch (ParamIsNullException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public short[] getDrawList() {
        return drawList;
    }

    public void setDrawList(@NonNull short[] drawList) {
        this.drawList = drawList;
        try {
            loadDrawListBuffer();
        } catch (ParamIsNullException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
        loadMatrix();
    }

    public void loadMatrix() {
        glBaseBoard.setMatrix(calculateMatrix());
    }

    /**
     * Android Matrix calls post-multiply, so vertices are scaled first, then rotated, then moved
     * to the base point.
     */
    public float[] calculateMatrix(){
        //Change object pose
        matrix=glBaseFrame.getBaseRenderer().getMMVPMatrix(matrix);
        Matrix.translateM(matrix, 0,basePointF.x, basePointF.y, 0.0f);
        Matrix.rotateM(matrix, 0, angle, 0.0f, 0.0f, -1.0f);
        Matrix.scaleM(matrix,0,scaleX, scaleY, scaleZ);
        return matrix;
    }

    /**
     * Leaves the fields untouched but writes into the same shared array, so an earlier result from
     * either variant is overwritten.
     */
    public float[] calculateMatrix(PointF pointF,int angle){
        matrix=glBaseFrame.getBaseRenderer().getMMVPMatrix(matrix);
        Matrix.translateM(matrix, 0,pointF.x, pointF.y, 0.0f);
        Matrix.rotateM(matrix, 0, angle, 0.0f, 0.0f, -1.0f);
        Matrix.scaleM(matrix,0,scaleX, scaleY, scaleZ);
        return matrix;
    }

    public void stopAnimation(){
        if(glAnimation!=null){
            glAnimation.stop();
        }
    }

    public void removeAnimation(){
        if(glAnimation==null){
            return;
        }
        // An animation that has not ended is only stopped and kept; the field is cleared only by a
        // call that finds it ended.
        if(glAnimation.ended){
            glAnimation=null;
        }else {
            stopAnimation();
        }
    }

    public float[] getMatrix() {
        return glBaseBoard.getMatrix();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        // Hiding does not stop draw from stepping the animation.
        this.visible = visible;
    }

    public void setBasePointTransY(float basePointTransY) {
        // Takes effect only at the next resetPosition, as this setter does not rebuild the
        // vertices itself.
        this.basePointTransY = basePointTransY;
    }

    public void setBasePointTransX(float basePointTransX) {
        this.basePointTransX = basePointTransX;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        // Rebuilds the matrix at once, so the board and frame must already exist.
        this.scaleX = scaleX;
        loadMatrix();
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        loadMatrix();
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
        loadMatrix();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        // Read only at draw time, with no matrix or buffer rebuilt.
        this.alpha = alpha;
    }

    //endregion
}
