// Stands in for the device's OpenGL ES 1.0 context (javax.microedition.khronos.opengles.GL10), which a
// GLSurfaceView hands its renderer and which Robolectric never provides. Every call does nothing except
// glGenTextures, which hands out texture ids 1, 2, 3 ... so the code's upload and draw paths run.
package com.CyreLin.gl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class NoOpGL implements GL10
{
    private int nextTextureId = 1;

    @Override public void glActiveTexture(int p0) { }
    @Override public void glAlphaFunc(int p0, float p1) { }
    @Override public void glAlphaFuncx(int p0, int p1) { }
    @Override public void glBindTexture(int p0, int p1) { }
    @Override public void glBlendFunc(int p0, int p1) { }
    @Override public void glClear(int p0) { }
    @Override public void glClearColor(float p0, float p1, float p2, float p3) { }
    @Override public void glClearColorx(int p0, int p1, int p2, int p3) { }
    @Override public void glClearDepthf(float p0) { }
    @Override public void glClearDepthx(int p0) { }
    @Override public void glClearStencil(int p0) { }
    @Override public void glClientActiveTexture(int p0) { }
    @Override public void glColor4f(float p0, float p1, float p2, float p3) { }
    @Override public void glColor4x(int p0, int p1, int p2, int p3) { }
    @Override public void glColorMask(boolean p0, boolean p1, boolean p2, boolean p3) { }
    @Override public void glColorPointer(int p0, int p1, int p2, Buffer p3) { }
    @Override public void glCompressedTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, Buffer p7) { }
    @Override public void glCompressedTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) { }
    @Override public void glCopyTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) { }
    @Override public void glCopyTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) { }
    @Override public void glCullFace(int p0) { }
    @Override public void glDeleteTextures(int p0, int[] p1, int p2) { }
    @Override public void glDeleteTextures(int p0, IntBuffer p1) { }
    @Override public void glDepthFunc(int p0) { }
    @Override public void glDepthMask(boolean p0) { }
    @Override public void glDepthRangef(float p0, float p1) { }
    @Override public void glDepthRangex(int p0, int p1) { }
    @Override public void glDisable(int p0) { }
    @Override public void glDisableClientState(int p0) { }
    @Override public void glDrawArrays(int p0, int p1, int p2) { }
    @Override public void glDrawElements(int p0, int p1, int p2, Buffer p3) { }
    @Override public void glEnable(int p0) { }
    @Override public void glEnableClientState(int p0) { }
    @Override public void glFinish() { }
    @Override public void glFlush() { }
    @Override public void glFogf(int p0, float p1) { }
    @Override public void glFogfv(int p0, float[] p1, int p2) { }
    @Override public void glFogfv(int p0, FloatBuffer p1) { }
    @Override public void glFogx(int p0, int p1) { }
    @Override public void glFogxv(int p0, int[] p1, int p2) { }
    @Override public void glFogxv(int p0, IntBuffer p1) { }
    @Override public void glFrontFace(int p0) { }
    @Override public void glFrustumf(float p0, float p1, float p2, float p3, float p4, float p5) { }
    @Override public void glFrustumx(int p0, int p1, int p2, int p3, int p4, int p5) { }
    @Override public void glGenTextures(int p0, int[] p1, int p2)
    {
        for(int i = 0; i < p0; i++)
            p1[p2 + i] = nextTextureId++;
    }
    @Override public void glGenTextures(int p0, IntBuffer p1)
    {
        for(int i = 0; i < p0; i++)
            p1.put(p1.position() + i, nextTextureId++);
    }
    @Override public int glGetError() { return 0; }
    @Override public void glGetIntegerv(int p0, int[] p1, int p2) { }
    @Override public void glGetIntegerv(int p0, IntBuffer p1) { }
    @Override public String glGetString(int p0) { return ""; }
    @Override public void glHint(int p0, int p1) { }
    @Override public void glLightModelf(int p0, float p1) { }
    @Override public void glLightModelfv(int p0, float[] p1, int p2) { }
    @Override public void glLightModelfv(int p0, FloatBuffer p1) { }
    @Override public void glLightModelx(int p0, int p1) { }
    @Override public void glLightModelxv(int p0, int[] p1, int p2) { }
    @Override public void glLightModelxv(int p0, IntBuffer p1) { }
    @Override public void glLightf(int p0, int p1, float p2) { }
    @Override public void glLightfv(int p0, int p1, float[] p2, int p3) { }
    @Override public void glLightfv(int p0, int p1, FloatBuffer p2) { }
    @Override public void glLightx(int p0, int p1, int p2) { }
    @Override public void glLightxv(int p0, int p1, int[] p2, int p3) { }
    @Override public void glLightxv(int p0, int p1, IntBuffer p2) { }
    @Override public void glLineWidth(float p0) { }
    @Override public void glLineWidthx(int p0) { }
    @Override public void glLoadIdentity() { }
    @Override public void glLoadMatrixf(float[] p0, int p1) { }
    @Override public void glLoadMatrixf(FloatBuffer p0) { }
    @Override public void glLoadMatrixx(int[] p0, int p1) { }
    @Override public void glLoadMatrixx(IntBuffer p0) { }
    @Override public void glLogicOp(int p0) { }
    @Override public void glMaterialf(int p0, int p1, float p2) { }
    @Override public void glMaterialfv(int p0, int p1, float[] p2, int p3) { }
    @Override public void glMaterialfv(int p0, int p1, FloatBuffer p2) { }
    @Override public void glMaterialx(int p0, int p1, int p2) { }
    @Override public void glMaterialxv(int p0, int p1, int[] p2, int p3) { }
    @Override public void glMaterialxv(int p0, int p1, IntBuffer p2) { }
    @Override public void glMatrixMode(int p0) { }
    @Override public void glMultMatrixf(float[] p0, int p1) { }
    @Override public void glMultMatrixf(FloatBuffer p0) { }
    @Override public void glMultMatrixx(int[] p0, int p1) { }
    @Override public void glMultMatrixx(IntBuffer p0) { }
    @Override public void glMultiTexCoord4f(int p0, float p1, float p2, float p3, float p4) { }
    @Override public void glMultiTexCoord4x(int p0, int p1, int p2, int p3, int p4) { }
    @Override public void glNormal3f(float p0, float p1, float p2) { }
    @Override public void glNormal3x(int p0, int p1, int p2) { }
    @Override public void glNormalPointer(int p0, int p1, Buffer p2) { }
    @Override public void glOrthof(float p0, float p1, float p2, float p3, float p4, float p5) { }
    @Override public void glOrthox(int p0, int p1, int p2, int p3, int p4, int p5) { }
    @Override public void glPixelStorei(int p0, int p1) { }
    @Override public void glPointSize(float p0) { }
    @Override public void glPointSizex(int p0) { }
    @Override public void glPolygonOffset(float p0, float p1) { }
    @Override public void glPolygonOffsetx(int p0, int p1) { }
    @Override public void glPopMatrix() { }
    @Override public void glPushMatrix() { }
    @Override public void glReadPixels(int p0, int p1, int p2, int p3, int p4, int p5, Buffer p6) { }
    @Override public void glRotatef(float p0, float p1, float p2, float p3) { }
    @Override public void glRotatex(int p0, int p1, int p2, int p3) { }
    @Override public void glSampleCoverage(float p0, boolean p1) { }
    @Override public void glSampleCoveragex(int p0, boolean p1) { }
    @Override public void glScalef(float p0, float p1, float p2) { }
    @Override public void glScalex(int p0, int p1, int p2) { }
    @Override public void glScissor(int p0, int p1, int p2, int p3) { }
    @Override public void glShadeModel(int p0) { }
    @Override public void glStencilFunc(int p0, int p1, int p2) { }
    @Override public void glStencilMask(int p0) { }
    @Override public void glStencilOp(int p0, int p1, int p2) { }
    @Override public void glTexCoordPointer(int p0, int p1, int p2, Buffer p3) { }
    @Override public void glTexEnvf(int p0, int p1, float p2) { }
    @Override public void glTexEnvfv(int p0, int p1, float[] p2, int p3) { }
    @Override public void glTexEnvfv(int p0, int p1, FloatBuffer p2) { }
    @Override public void glTexEnvx(int p0, int p1, int p2) { }
    @Override public void glTexEnvxv(int p0, int p1, int[] p2, int p3) { }
    @Override public void glTexEnvxv(int p0, int p1, IntBuffer p2) { }
    @Override public void glTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) { }
    @Override public void glTexParameterf(int p0, int p1, float p2) { }
    @Override public void glTexParameterx(int p0, int p1, int p2) { }
    @Override public void glTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) { }
    @Override public void glTranslatef(float p0, float p1, float p2) { }
    @Override public void glTranslatex(int p0, int p1, int p2) { }
    @Override public void glVertexPointer(int p0, int p1, int p2, Buffer p3) { }
    @Override public void glViewport(int p0, int p1, int p2, int p3) { }
}
