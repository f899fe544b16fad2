/*
 * Builds a map of rectangular patches that shifts and recolors parts of the frame, reusing the
 * buffer, random source, map size and texture inherited from GlitchEffect_Tearing. generateBroken
 * resets the map to neutral and picks one of four layouts that differs from the previous one. It
 * fills one to three rectangles with a center-pointing offset in red and green and a random tag in
 * alpha, then uploads the bytes if a texture exists. The shader moves each sample by that offset
 * scaled by progress, and the tag chooses gray, red, green, blue or no tint.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

public class GlitchEffect_Broken extends GlitchEffect_Tearing {

	private static int TYPE_COUNT = 4;
	
	public GlitchEffect_Broken(Map<String, Object> iParam) {
		super(iParam);
	}

	@Override
	public void generateBroken() {
	    // 128 is neutral: the shader subtracts 0.50196 (128/255) from red and green, giving no
	    // shift, and an alpha of 128 reads as about 0.502, which takes the untinted branch.
	    Arrays.fill(m_BrokenData, (byte) 128);
	    int[] region_x = new int[4];
	    int[] region_y = new int[4];
	    int[] region_w = new int[4];
	    int[] region_h = new int[4];

	    // Three regions is the default, used by type 3; the other layouts set their own count.
	    int region_count = 3;

	    int type= m_Random.nextInt(TYPE_COUNT);
	    // Bumping a repeat to the next type means two calls in a row never give the same layout; a
	    // repeated 3 becomes 0.
	    if (type == m_nPrevType) {
	        type= (type + 1) % TYPE_COUNT;
	    }
	    m_nPrevType = type;

	    if (0 == type) {
	        // Type 0 places one block in the upper middle: y runs from 4/16 to under 5/16 of the
	        // height and the width from 7/9 to under 8/9, so x plus width stays under the map
	        // width.
	        region_x[0] = (m_Random.nextInt(m_nBrokenWidth) + 0) / 9;
	        region_y[0] = (m_Random.nextInt(m_nBrokenHeight)+m_nBrokenHeight*4) / (9+7);
	        region_w[0] = (m_Random.nextInt(m_nBrokenWidth) + m_nBrokenWidth*7)/9;
	        region_h[0] = (m_Random.nextInt(m_nBrokenHeight) + m_nBrokenHeight*5)/(9+7);
	        region_count = 1;
	    } else if (1 == type) {
	        region_x[0] = (m_Random.nextInt(m_nBrokenWidth) + m_nBrokenWidth) / 18;
	        region_y[0] = 0;
	        region_w[0] = (m_Random.nextInt(m_nBrokenWidth) + m_nBrokenWidth*6)/18;
	        region_h[0] = (m_Random.nextInt(m_nBrokenHeight*4) + m_nBrokenHeight*8)/(16);
	        region_x[1] = (m_Random.nextInt(m_nBrokenWidth) + m_nBrokenWidth*9)/18;
	        region_y[1] = (m_Random.nextInt(m_nBrokenHeight) + m_nBrokenHeight*4)/(16);
	        region_w[1] = (m_Random.nextInt(m_nBrokenWidth) + m_nBrokenWidth*6)/18;
	        region_h[1] = m_nBrokenHeight - region_y[1];
	        region_count = 2;
	    } else if (2 != type) {
	        region_x[0] = 0;
	        region_y[0] = (m_Random.nextInt(m_nBrokenHeight) + m_nBrokenHeight)/16;
	        region_w[0] = (m_Random.nextInt(m_nBrokenWidth*2) + m_nBrokenWidth*6)/9;
	        region_h[0] = (m_Random.nextInt(m_nBrokenHeight) + m_nBrokenHeight*3)/16;
	        region_x[1] = (m_Random.nextInt(m_nBrokenWidth*2) + m_nBrokenWidth)/18;
	        region_y[1] = (m_Random.nextInt(m_nBrokenHeight*1) + m_nBrokenHeight*8)/16;
	        region_w[1] = (m_Random.nextInt(m_nBrokenWidth*3) + m_nBrokenWidth*2)/18;
	        region_h[1] = m_nBrokenHeight - region_y[1];
	        region_x[2] = (m_Random.nextInt(m_nBrokenWidth) + m_nBrokenWidth*9)/18;
	        region_y[2] = (m_Random.nextInt(m_nBrokenHeight*2) + m_nBrokenHeight*7)/16;
	        region_w[2] = m_nBrokenWidth - region_x[2];
	        region_h[2] = (m_Random.nextInt(m_nBrokenHeight*3) + m_nBrokenHeight*4)/16;
	    } else {
	        region_x[0] = 0;
	        region_y[0] = (m_Random.nextInt(m_nBrokenHeight) + m_nBrokenHeight*8)/16;
	        region_w[0] = (m_Random.nextInt(m_nBrokenWidth*2) + m_nBrokenWidth*6)/9;
	        region_h[0] = (m_Random.nextInt(m_nBrokenHeight) + m_nBrokenHeight*2)/8;
	        region_x[1] = (m_Random.nextInt(m_nBrokenWidth*2) + m_nBrokenWidth)/9;
	        region_y[1] = (m_Random.nextInt(m_nBrokenHeight) + m_nBrokenHeight)/16;
	        region_w[1] = m_nBrokenWidth - region_x[1];
	        region_h[1] = (m_Random.nextInt(m_nBrokenHeight) + m_nBrokenHeight*2)/8 - 1;
	        region_count = 2;
	    }

	    // Each region stores a displacement in r/g and a random tag in alpha that picks the shader's color treatment
	    for (int k = 0; k < region_count; ++k) {
	        // Tags of 0, 32, 64 or 96 read in the shader as about 0, 0.125, 0.251 and 0.376, which
	        // fall into the gray, red, green and blue branches respectively.
	        byte b = (byte) (32 * m_Random.nextInt(4));
	        // Byte offset of the region's top-left texel, at four bytes per texel and rows of
	        // m_nBrokenWidth texels.
	        int index2 = region_y[k] * m_nBrokenWidth * 4 + region_x[k] * 4;
	        for (int j = region_y[k]; j < region_y[k] + region_h[k]; ++j) {
	            // The offset is about (center - row)/5 scaled to bytes around 128. For a height of
	            // 100, row 0 gives 153 and row 99 gives 103, so sampling is pulled toward the
	            // middle and the patch looks enlarged by up to 1.25 at full progress. The byte
	            // cast keeps the low 8 bits, which GL reads as unsigned.
	            byte g = (byte) ((((j-(m_nBrokenHeight>>1))*4/5+(m_nBrokenHeight>>1)-j))*128/(m_nBrokenHeight>>1) + 128);
	            int index = index2;
	            for (int i = region_x[k]; i < region_x[k] + region_w[k]; ++i) {
	                // Same mapping along x, so each texel's red and green point back toward the
	                // map center.
	                byte r = (byte) ((((i-(m_nBrokenWidth>>1))*4/5+(m_nBrokenWidth>>1)-i))*128/(m_nBrokenWidth>>1) + 128);
	                m_BrokenData[index++] = r;
	                m_BrokenData[index++] = g;
	                m_BrokenData[index++] = (byte) 128;
	                m_BrokenData[index++] = b;
	            }
	            index2 += m_nBrokenWidth*4;
	        }
	    }

	    // A texture name of 0 means none exists, so only the byte array changes. Nearest filtering
	    // stops each texel's alpha tag from blending into a neighbor's.
	    if (m_BrokenTexture[0] > 0) {
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_BrokenTexture[0]);
	        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, m_nBrokenWidth, m_nBrokenHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(m_BrokenData));
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	    }
	}

	@Override
	public void init() {
		super.init();
		
		// Assigned after super.init(), so 8200 is the seed value in effect when init returns.
		m_nSeed = 8200;
	}
	
	/**
	 * A sample with zero progress adds the plain texel, and if the first two progress slots are
	 * both zero the frame passes through unchanged. The gray branch takes luma and stretches it by
	 * 1.3 around 0.5.
	 */
	public static final String FRAGMENT_BROKEN =
		"#ifndef HAS_OFFSCREEN_TEXTURE\n" +
		"    #ifdef INPUT_IS_OES_TEXTURE\n" +
		"    #extension GL_OES_EGL_image_external : require\n" +
		"        uniform samplerExternalOES u_texture0;\n" +
		"    #else\n" +
		"    uniform sampler2D u_texture0;\n" +
		"    #endif\n" +
		"#else\n" +
		"    uniform sampler2D u_texture0;\n" +
		"#endif\n" +
		"precision highp float;\n" +
		"varying vec2 v_texCoords;\n" +
		"uniform sampler2D u_broken;\n" +
		"uniform int u_sampleCount;\n" +
		"uniform float u_totalProgress[30];\n" +
		"uniform float u_distortionProgress[30];\n" +
		"\n" +
		"void main(){\n" +
		"    if ( u_sampleCount > 0 ) {\n" +
		"        if (( u_distortionProgress[0] > 0.0 ) || ( u_distortionProgress[1] > 0.0 )) {\n" +
		"            vec4 broken = texture2D(u_broken, v_texCoords);\n" +
		"            vec4 color = vec4(0.0);\n" +
		"            for ( int i = 0; i < u_sampleCount; i++ ) {\n" +
		"                if ( u_distortionProgress[i] > 0.0 ) {\n" +
		"                    vec2 texCoords = v_texCoords + vec2(broken.r-0.50196, broken.g-0.50196) * u_distortionProgress[i];\n" +
		"                    vec4 srcColor = texture2D(u_texture0, texCoords);\n" +
		"                    if (broken.a < 0.1) {\n" +
		"                        float colorLightness = 0.299 * srcColor.r + 0.587 * srcColor.g + 0.114 * srcColor.b;\n" +
		"                        colorLightness = ( colorLightness - 0.5 ) * 1.3 + 0.5;\n" +
		"                        color += vec4(colorLightness, colorLightness, colorLightness, 1.0);\n" +
		"                    } else if (broken.a < 0.2) {\n" +
		"                        color += vec4(srcColor.r+0.2, srcColor.g-0.2, srcColor.b-0.2, 1.0);\n" +
		"                    } else if (broken.a < 0.3) {\n" +
		"                        color += vec4(srcColor.r-0.2, srcColor.g+0.2, srcColor.b-0.2, 1.0);\n" +
		"                    } else if (broken.a < 0.4) {\n" +
		"                        color += vec4(srcColor.r-0.2, srcColor.g-0.2, srcColor.b+0.2, 1.0);\n" +
		"                    } else {\n" +
		"                        color += srcColor;\n" +
		"                    }\n" +
		"                } else {\n" +
		"                    color += texture2D(u_texture0, v_texCoords);\n" +
		"                }\n" +
		"            }\n" +
		"            color /= float(u_sampleCount);\n" +
		"            gl_FragColor = color;\n" +
		"\n" +
		"        } else {\n" +
		"            gl_FragColor = texture2D(u_texture0, v_texCoords);\n" +
		"        }\n" +
		"    } else {\n" +
		"        gl_FragColor = texture2D(u_texture0, v_texCoords);\n" +
		"    }\n" +
		"}";
	
	@Override
	public String getFragmentShaderCode() {
		return FRAGMENT_BROKEN;
	}

}
