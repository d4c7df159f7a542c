/*
 * Software framebuffer: a packed-RGB pixels array and an int z-buffer, shown through a
 * MemoryImageSource. The constructor can render at double or half size, and Update then averages
 * down or enlarges into pixels_out, which backs the displayed image. clear resets the per-row span
 * tables and the z-buffer, Update pushes the changed region to the image source, and Display draws
 * the image, or the AWT wireframe buffer when wireframe mode is on. Several settings are read from
 * and written to the shared config fields.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

public final class framebuffer {

	int bb_xl,bb_xr,bb_yo,bb_yu,bb_xl_l,bb_xr_l,bb_yo_l,bb_yu_l,bb_xl_d,bb_xr_d,bb_yo_d,bb_yu_d,bb_xd,bb_yd;
	float divx,divy;
	boolean use_bb;

	int[] pixels;
	MemoryImageSource source=null;
	int[] zbuffer;
	int[] xstart;
	int[] xend;
	float middle_x;
	float middle_y;
	float scale_x;
	float scale_y;

	int[] ex_xstart;
	int[] ex_xend;
	float[] ex_zlow;

	int[] ex_xstart2;
	int[] ex_xend2;
	float[] ex_zlow2;

	int spans_clipped=0;

	Applet myApplet=null;

	MemoryImageSource source_out=null;

	int[] pixels_out;

	int width;
	int height;
	int owidth;
	int oheight;
	int length;

	int Filter1=1;
	int Filter2=3;

	float[] zhigh;

	Image wireframe_buffer;
	
	public Color white=new Color(255,255,255);
	public Color black=new Color(0,0,0);
	
	public Graphics gw;


	public framebuffer(int w,int h,int Bild_change) {

		DirectColorModel defaultrgb=new DirectColorModel(24,0xff0000,0xff00,0xff);

		bb_xl_l=99999999;
		bb_xr_l=0;
		bb_yu_l=0;
		bb_yo_l=99999999;

		use_bb=config.use_bb;

		// Bild_change 1 renders at double width and height and 2 at half; a non-zero value turns
		// on the separate output buffer.
		config.oversampling= !(Bild_change==0);
		config.samplingmode=0;

		int tw=w;
		int th=h;
		owidth=w;
		oheight=h;
		bb_xl=0;
		bb_xr=w;
		bb_yu=h;
		bb_yo=0;

		if(Bild_change==1) {
			w<<=1;
			h<<=1;
			config.samplingmode=1;
		}

		if(Bild_change==2) {
			w>>=1; h>>=1;
			config.samplingmode=2;
		}

		length=w*h;
		width=w;
		height=h;

		middle_x=width/2;
		middle_y=height/2;

		// Scale is relative to a 320x200 screen, and the smaller axis factor is used for both
		// axes; e.g. 640x200 gives min(512, 256) = 256.
		scale_x=256.0f*(width/320.0f);
		scale_y=256.0f*(height/200.0f);

		if (scale_y<scale_x) scale_x=scale_y;
		else scale_y=scale_x;

		// At 640x400 the scale is 512, so divx = 320/512 = 0.625 and divy = 200/512 = 0.390625.
		divy=1/(scale_y/middle_y);
		divx=1/(scale_x/middle_x);

		zbuffer=new int[length];
		pixels=new int[length];
		xstart=new int[height];
		xend=new int[height];
		zhigh=new float[height];
		ex_xstart=new int[height];
		ex_xend=new int[height];
		ex_zlow=new float[height];

		ex_xstart2=new int[height];
		ex_xend2=new int[height];
		ex_zlow2=new float[height];

		source=new MemoryImageSource(w,h,defaultrgb,pixels,0,w);

		source.setAnimated(true);

		// With a separate output buffer, only source_out is animated; pixels_out has the requested
		// size, not the render size.
		if (config.oversampling) {
			source.setAnimated(false);
			pixels_out=new int[tw*th];

			source_out=new MemoryImageSource(tw,th,defaultrgb,pixels_out,0,tw);
			source_out.setAnimated(true);
		}

		config.blur=false;

	}

	public void clear(int r,int g,int b) {

		if (!config.wireframe) {
			spans_clipped=0;

			for (int i=0; i<height; i++) {
				// Empty-row sentinels: the start is larger and the end smaller than any on-screen
				// x.
				xstart[i]=99999999;
				xend[i]=-1;
				zhigh[i]=-2.1474836E9f;
				ex_xstart[i]=99999999;
				ex_xend[i]=-1;
				ex_zlow[i]=2.1474836E9f;

				ex_xstart2[i]=99999999;
				ex_xend2[i]=-1;
				ex_zlow2[i]=2.1474836E9f;
			}


			int col;

			if (config.blur) {
				blur();
			}
			else {
				col=r<<16|g<<8|b;
	
				// Indoor scenes skip the colour fill and only reset depth, so the old pixels stay
				// in place.
				if (!config.is_indoor) {
					int[] zb=zbuffer;
					int[] lp=pixels;

					for (int i=0; i<length; i++) {
						lp[i]=col;
						// -2147483647 is one above Integer.MIN_VALUE.
						zb[i]=-2147483647;
					}
				}
				else {
					int[] zb=zbuffer;
					for (int i=0; i<length; i++) {
						zb[i]=-2147483647;
				  }
				}
	
			}

		}
	}

	public void blur() {
		int i,f,ri,gi,bi;

		for (i=0; i<length; i++) {
			f=pixels[i];

			ri=f&0xff0000;
			gi=f&0xff00;
			bi=f&0xff;

			// (x + 2x) >> 2 is 3x/4 within the channel's bit field, and the mask drops bits
			// shifted down into the next channel; e.g. red 0x800000 gives 0x1800000 >> 2 =
			// 0x600000, 96 out of 128.
			f=(ri+(ri<<1))>>2;
			ri=f&0xff0000;

			f=(gi+(gi<<1))>>2;
			gi=f&0xff00;

			f=(bi+(bi<<1))>>2;
			bi=f&0xff;

			// each channel fades to 3/4 of its value
			pixels[i]=ri|gi|bi;
			zbuffer[i]=-2147483647;
		}

	} // blur

	public void Update() {

		if (use_bb && !config.blur) {
			// The box grows by one pixel per side. The region sent is the union of this frame's
			// box and last frame's, so pixels drawn last frame but not this one are refreshed too.
			// The box is then emptied for the next frame.
			bb_xl--; bb_xr++; bb_yu++; bb_yo--;

			if (bb_xl<bb_xl_l) bb_xl_d=bb_xl; else bb_xl_d=bb_xl_l;
			if (bb_xr>bb_xr_l) bb_xr_d=bb_xr; else bb_xr_d=bb_xr_l;
			if (bb_yo<bb_yo_l) bb_yo_d=bb_yo; else bb_yo_d=bb_yo_l;
			if (bb_yu>bb_yu_l) bb_yu_d=bb_yu; else bb_yu_d=bb_yu_l;

			bb_xl_l=bb_xl; bb_xr_l=bb_xr; bb_yu_l=bb_yu; bb_yo_l=bb_yo;

			bb_xl=99999999; bb_xr=0; bb_yo=99999999; bb_yu=0;
		}

		if (config.blur) {
			bb_xl_d=0; bb_xr_d=width-1; bb_yo_d=0; bb_yu_d=height-1;
		}

		if (config.oversampling) {
			int xp,po,po2;
			int x=0;
			int a,b,c,d,r1,g1,b1;
			po=0;
			po2=0;
			if (config.samplingmode==1) {
				// Each output pixel is the channel-wise average of a pixel, its right neighbour
				// and the two below. po steps two columns, and at the end of a row it skips the
				// odd row.
				while (po<length) {
					a=pixels[po];
					b=pixels[po+1];
					c=pixels[po+width];
					d=pixels[po+width+1];
					r1=((a>>16)&255)+((b>>16)&255)+((c>>16)&255)+((d>>16)&255);
					g1=((a>>8)&255)+((b>>8)&255)+((c>>8)&255)+((d>>8)&255);
					b1=(a&255)+(b&255)+(c&255)+(d&255);
					r1>>=2;
					g1>>=2;
					b1>>=2;
					pixels_out[po2]=(r1<<16)|(g1<<8)|b1;
					po2++;
					po+=2;
					x+=2;
					if (x>=width) {
						x=0;
						po+=width;
					}
				}
			}
			else {
				// Each source pixel fills a 2x2 block of pixels_out; after each source row, po2
				// skips the second output row, which is already filled.
				while (po<length) {
					xp=pixels[po];
					pixels_out[po2]=xp;
					pixels_out[po2+1]=xp;
					pixels_out[po2+1+owidth]=xp;
					pixels_out[po2+owidth]=xp;
					po2+=2;
					po++;
					x++;
					if (x>=width) {
						x=0;
						po2+=owidth;
					}
				}
			}

			if (!use_bb) source_out.newPixels(0,0,owidth,oheight,false);
			else {
				if (config.samplingmode==1) {
					// Render coordinates are halved for the output. The +3 keeps odd edges inside:
					// xl 3 to xr 6 gives x 1, width 3, covering source 2..7, whereas +1 would miss
					// column 6.
					bb_xd= bb_xr_d-bb_xl_d+3;
					bb_yd= bb_yu_d-bb_yo_d+3;
					source_out.newPixels(bb_xl_d>>1,bb_yo_d>>1,bb_xd>>1,bb_yd>>1,false);
				}
				else {
					bb_xd= bb_xr_d-bb_xl_d+1;
					bb_yd= bb_yu_d-bb_yo_d+1;
					// Half-size render coordinates are doubled to address pixels_out.
					source_out.newPixels(bb_xl_d<<1,bb_yo_d<<1,bb_xd<<1,bb_yd<<1,false);
				}
			}

		}
		else {
			if (!use_bb) source.newPixels(0,0,width,height,false);
			else {
				bb_xd= bb_xr_d-bb_xl_d+1;
				bb_yd= bb_yu_d-bb_yo_d+1;
				source.newPixels(bb_xl_d,bb_yo_d,bb_xd,bb_yd,false);
			}
		}

	} // update

	public void Display(Graphics g,Image vim) {
		// The wireframe buffer is drawn and then blanked black for the next frame; vim is not used
		// here.
		if (config.wireframe) {
			g.drawImage(wireframe_buffer,0,0,null);
			gw.setColor(black);
			gw.fillRect(0,0,width,height);
		}
		else {
			if (!config.oversampling) {
				g.drawImage(vim,0,0,null);
			}
			else g.drawImage(vim,0,0,null);
		}

	} // display

	public void Display(Graphics g,Image vim,int y_offset) {
		if (config.wireframe) {
			g.drawImage(wireframe_buffer,0,y_offset,null);
			gw.setColor(black);
			gw.fillRect(0,0,width,height);
		}
		else {
			if (!config.oversampling) {
				g.drawImage(vim,0,y_offset,null);
			}
			else g.drawImage(vim,0,y_offset,null);
		}

	} // display

	public Image create(Applet a) {
		// The first applet passed is kept, and InitWireframe creates its buffer through it.
		if (myApplet==null) myApplet=a;
		Image m=null;
		if (config.oversampling) {
			// Without an applet, the default Toolkit builds the image.
			if (a==null) m=Toolkit.getDefaultToolkit().createImage(source_out);
			else m=a.createImage(source_out);
		}
		else {
			if (a==null) m=Toolkit.getDefaultToolkit().createImage(source);
			else m=a.createImage(source);
		}
		return m;
	} // create

	/**
	 * b needs at least one element. For length 9, copies of 1, 2 and 4 fill indexes 1..7, then the
	 * final copy fills index 8.
	 */
	public static final void clearBuffer(int[] b, int v) {
		final int len = b.length-1;
		int idx = 1;
		int cpy = 1;
		int todo = len;
		b[0]=v;

		// fill by doubling the already initialized prefix
		while (todo > cpy) {
			System.arraycopy(b, 0, b, idx, cpy);
			todo -= cpy;
			idx += cpy;
			cpy <<= 1;
		}
		System.arraycopy(b, 0, b, idx, todo);
	}

	public final void InitWireframe_app(Frame mf,int width,int height) {
		// Acts as a toggle. At normal sampling the first call creates the wireframe image and
		// turns wireframe on. The next call turns it off, clears, and sets last frame's box to the
		// full screen so the next Update repaints everything.
		if (!config.wireframe&&config.samplingmode==0) {
			wireframe_buffer = mf.createImage(width, height);
			gw=wireframe_buffer.getGraphics();
			config.wireframe=true;
			config.is_indoor=false;
		}
		else if (config.wireframe) {
			config.wireframe=false;
			clear(0,0,0);
			bb_xl_l=0;
			bb_xr_l=this.width;
			bb_yu_l=this.height;
			bb_yo_l=0;
		}
	}

	public final void InitWireframe(Applet a,int width,int height) {
		if (!config.wireframe&&config.samplingmode==0) {
			// Unlike InitWireframe_app, this uses the applet stored by create rather than a, and
			// leaves is_indoor unchanged.
			wireframe_buffer = myApplet.createImage(width, height);
			gw=wireframe_buffer.getGraphics();

			config.wireframe=true;
		}
		else if (config.wireframe) {
			config.wireframe=false;
			clear(0,0,0);
			bb_xl_l=0;
			bb_xr_l=this.width;
			bb_yu_l=this.height;
			bb_yo_l=0;

		}
	}

}
