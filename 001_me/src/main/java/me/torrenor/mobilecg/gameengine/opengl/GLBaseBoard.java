/*
 * Base for a textured shape drawn with OpenGL ES 2.0. A subclass computes vertexCoordinates from
 * borderRectF and angle; these are copied into a native-order direct FloatBuffer, and a program is
 * built around a vertex shader that transforms a_Position by u_MVPMatrix and passes texture
 * coordinates through. create runs beforeCreate, vertex calculation, buffer upload, program
 * creation, shader attach and link, getBindAttrs and afterCreate, in that order; destroy deletes
 * the shader and the program. Changing the border or the angle recomputes and reloads the
 * vertices, and each thread keeps one vertex shader id that later boards on it reuse.
 */
package me.torrenor.mobilecg.gameengine.opengl;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

//着色器和顶点数据的代码
public abstract class GLBaseBoard {
	/**
	 * Four floats per vertex; formatVertexCoordinates sets the fourth one to 1.
	 */
	public  static final int COORDINATES_PER_VERTEX = 4;

	/**
	 * 4 floats × 4 bytes = 16 bytes between vertices.
	 */
	public static final int VERTEX_STRIDE = COORDINATES_PER_VERTEX * 4;//（每个float4个字节）

	/**
	 * These names must match the identifiers in vertexShaderCode for the handle lookups to find
	 * them.
	 */
	public final static String U_MVPMATRIX = "u_MVPMatrix";
	
    public final static String A_POSITION = "a_Position";
	public final static String A_TEXCOORDINATE = "a_TexCoordinate";

    public final static String V_TEXCOORDINATE = "v_TexCoordinate";

	public final static String MASK_TEXCOORDINATE = "mask_texcoord";


    protected float[] vertexCoordinates; // 顶点坐标

	protected boolean isDestroying = false;

	/**
	 * Shader id that may be shared with other boards created on the same thread.
	 */
	protected int vertexShader; // vertex 顶点着色器

	/**
	 * 0 means not created yet; initProgram creates a program only in that case.
	 */
	public int program; // openGL 程序

	/**
	 * Handles expected to be filled by the subclass's getBindAttrs after linking.
	 */
	protected int mvpMatrixHandle;
	protected int positionHandle;
	protected int textureCoordinateHandle;

	protected int textureMaskCoordinateHandle;

	/**
	 * <p>围绕z轴旋转的角度,单位是弧度</p>
	 */
	protected float angle = 0.0f;

	/**
	 * Null until setMatrix is called.
	 */
	protected float[] matrix; //最终的变换矩阵

	/**
	 * Passes both a_TexCoordinate and mask_texcoord through unchanged as varyings.
	 */
	protected String vertexShaderCode =
					"uniform mat4 u_MVPMatrix;"
                    + "attribute vec2 mask_texcoord;"
                    + "attribute vec2 a_TexCoordinate;"
					+ "varying vec2 v_TexCoordinate;"
					+ "varying vec2 mask_v_texcoord;"
					+ "attribute vec4 a_Position;"
					+ "void main() {"
					+ "    gl_Position = u_MVPMatrix*a_Position ;"
					+ "    v_TexCoordinate = a_TexCoordinate.xy;"
                    + "    mask_v_texcoord = mask_texcoord.xy;"
					+ "}";

    //顶点数据缓冲区
    protected FloatBuffer vertexBuffer;

	protected RectF borderRectF = new RectF();

	protected RectF innerRectF = new RectF();

	/**
	 * initParam runs before borderRectF is assigned, so during it the field still holds the empty
	 * RectF from its initializer.
	 */
	public GLBaseBoard(@NonNull RectF borderRectF) {
		initParam();
		this.borderRectF = borderRectF;
	}

    public final void create() {
		beforeCreate();

		calculationVertexCoordinates();

		loadVertexBuffer();//load 位置坐标

		initProgram();
		// Shader setup failures are only printed; afterCreate still runs.
		try {
			initVertexShader();
		} catch (ParamIsNullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		afterCreate();
    }

	protected abstract void initParam();

	protected abstract void getBindAttrs();

	protected abstract void calculationVertexCoordinates();

	protected void beforeCreate() {};

	protected  void afterCreate(){};

	protected  void beforeDestroy(){}


	public final void destroy() {
		isDestroying = true;

		beforeDestroy();

		// 删除Shader
		GLES20.glDeleteShader(vertexShader);
		// Clears this thread's cached shader id after deleting it, so the next board created on
		// the thread compiles a new shader instead of reusing the deleted id.
		tlVertextShader.remove();
		// 删除Program
		GLES20.glDeleteProgram(program);
	}

	/**
	 * 顶点数据写入缓冲区，容量不足时重新分配
	 */
    public synchronized void loadVertexBuffer() {
        float[] vertexCoordinate = this.vertexCoordinates;
        // The buffer is reused while its limit covers the data; otherwise a new one is allocated,
        // e.g. 16 floats need 64 bytes.
        if (vertexBuffer == null || vertexBuffer.limit() < vertexCoordinate.length) {
            ByteBuffer bb = ByteBuffer.allocateDirect(vertexCoordinate.length * 4);//每个float4个字节
            // GL reads floats in the platform's byte order, so the buffer must use the native
            // order.
            bb.order(ByteOrder.nativeOrder());

            vertexBuffer = bb.asFloatBuffer();
        }
	    vertexBuffer.position(0);
	    // Rewinding to 0 after the write lets GL read from the first vertex.
	    vertexBuffer.put(vertexCoordinate).position(0);
    }


	/**
	 * GL objects belong to a context bound to one thread, so the cached shader id is kept per
	 * thread.
	 */
	private static final ThreadLocal<Integer> tlVertextShader = new ThreadLocal<Integer>();
	/**
	 * 初始化顶点着色器
	 */
	private void initVertexShader() throws ParamIsNullException {

		if (this.vertexShaderCode == null) {
			throw new ParamIsNullException("vertexShaderCode");
		}

		if (program == 0) {
			initProgram();
		}

		// 首先根据vertexShaderCode的定义(顶点着色器程序脚本以字符串定义)，创建一个OpenGL顶点着色器对象。
		// 同一线程内复用已创建的顶点着色器
		Integer intVertexShader = tlVertextShader.get();
		if (intVertexShader != null) {
			vertexShader = intVertexShader;
		} else {
			// A shader is compiled only when neither the thread nor this board has one already.
			vertexShader = (vertexShader == 0) ? GLHelper.loadShader(GLES20.GL_VERTEX_SHADER,
					this.vertexShaderCode) : vertexShader;
			tlVertextShader.set(vertexShader);
		}

		// 将顶点着色器加入到程序
		GLES20.glAttachShader(program, vertexShader);

		// 链接程序。
		GLES20.glLinkProgram(program);

		// Attribute and uniform locations can be looked up only after linking.
		getBindAttrs();
	}

	private void initProgram() {
		// 创建一个空的OpenGLES程序，并返回这个OpenGL对象。
		this.program = (this.program == 0) ? GLES20.glCreateProgram() : this.program;
	}


	@Nullable
	public float[] getMatrix() {
		return matrix;
	}

	public void setMatrix(@NonNull float[] matrix) {
		this.matrix = matrix;
	}

	public boolean isDestroying() {
		return isDestroying;
	}

	public void setIsDestroying(boolean isDestroying) {
		this.isDestroying = isDestroying;
	}

	public float[] getVertexCoordinates() {
		return vertexCoordinates;
	}

	public void setVertexCoordinates(float[] vertexCoordinates) {
		this.vertexCoordinates = vertexCoordinates;
		// Uploads at once, so the buffer always mirrors the current array.
		loadVertexBuffer();
	}


	public static float[] formatVertexCoordinates(float[] vertexCoordinate) {
		// Sets every fourth value (indices 3, 7, …) to 1 in place and returns the same array.
		for (int i = 3; i < vertexCoordinate.length; i += 4) {
			vertexCoordinate[i] = 1;
		}
		return vertexCoordinate;
	}

	public static float[] formatVertexCoordinates(float[] vertexCoordinate, int COORDINATES_PER_VERTEX) {
		// The general form of the same pass; a size of 3 sets indices 2, 5, 8 and so on.
		for (int i = COORDINATES_PER_VERTEX - 1; i < vertexCoordinate.length; i += COORDINATES_PER_VERTEX ) {
			vertexCoordinate[i] = 1;
		}
		return vertexCoordinate;
	}

	public RectF getBorderRectF() {
		return borderRectF;
	}

	public void setBorderRectF(RectF borderRectF) {
		this.borderRectF = borderRectF;
		// The vertices depend on the border, so both steps are redone here; setAngle repeats them
		// for the same reason.
		calculationVertexCoordinates();
		loadVertexBuffer();
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
		calculationVertexCoordinates();
		loadVertexBuffer();
	}

	/**
	 * 绕原点旋转
	 * x' = x*cos() - y*sin()
	 * y' = x*sin() + y*cos()
	 */
	protected float calculateY(float x, float y, float angle) {
		float sin = (float)Math.sin((angle));
		float cos = (float)Math.cos((angle));

		// Example: an angle of π/2 turns (1, 0) into (0, 1), with calculateX giving about 0 and
		// this method giving 1.
		float y1 = x * sin + y * cos;
		return y1;
	}

	protected float calculateX(float x, float y, float angle) {
		float sin = (float)Math.sin((angle));
		float cos = (float)Math.cos((angle));

		float x1 = x * cos - y * sin;
		return x1;
	}

}
