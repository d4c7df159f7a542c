/*
 * Loads an image into an int array of packed pixels, either relative to a base URL or from a local
 * file name through the AWT toolkit, and grabs exactly px by py pixels with PixelGrabber. The
 * array gets one extra row plus one texel, copied from the row before, so reads just past the
 * final row stay inside it. After loading, the constructor records the lowest and highest red,
 * green and blue values, and create_bumpmap can later cut every texel down to its low 16 bits.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Klasse, die das Laden einer Bitmap-Textur aus Dateiname und
 * Pfad ermöglicht und sie im RAM zur Verfügung stellen kann.
 */
public final class texture
{
    String name;
    
	int width,height;	// Genutzte Texturgröße
	float xend,yend;
	int size;
	int int_size;

    int bpp;

	int loaded;
	
	int[] texels;
	boolean is_loaded=false;
	
	byte shifter;	
	
	int highest_r;
	int highest_g;
	int highest_b;
	int lowest_r;
	int lowest_g;
	int lowest_b;

	public texture(URL codebase, String filename, int px, int py, int bitdepth)
	{
		System.out.println("Loading texture..."+filename);
		this.width = px;
		this.height=py;
		this.xend=this.width-0.00000000000001f;
		this.yend=this.height-0.00000000000001f;
		this.bpp= bitdepth;

		// 1. Speicher holen.

		this.size = this.width*this.height*(this.bpp/8);	// (Texturenbreite x Texturenhoehe x Bytes pro Pixel)
		this.int_size = this.width*this.height;
		
		// One extra row and one texel beyond int_size leave room for the edge copy below; a 64 by
		// 64 texture allocates 4096+64+1 = 4161 ints.
		this.texels = new int[this.int_size+this.width+1];

		// shifter becomes the base-2 logarithm of a power-of-two width from 8 to 8192, so shifting
		// left by it multiplies by width; any other width leaves it 0.
		if (this.width == 8192) shifter=13;
		if (this.width == 4096) shifter=12;
		if (this.width == 2048) shifter=11;
		if (this.width == 1024) shifter=10;
		if (this.width == 512)	shifter=9;
		if (this.width == 256)	shifter=8;
		if (this.width == 128)	shifter=7;
		if (this.width == 64)	shifter=6;
		if (this.width == 32)	shifter=5;
		if (this.width == 16)	shifter=4;
		if (this.width == 8)	shifter=3;
		
		// 2. Datei laden.
		int i;
		
		try {			
			Image image;
			if (codebase != null)
			{
				URL filewithpath = new URL(codebase,filename);
				image = Toolkit.getDefaultToolkit().getImage(filewithpath);
			} else  image = Toolkit.getDefaultToolkit().getImage(filename);
			
			PixelGrabber pg = new PixelGrabber(image, 0, 0, px, py, texels, 0, px);
			
			try { 
				pg.grabPixels(); 
			} catch (InterruptedException e) { System.out.println("Could not grab pixels from image!"); }	
		} catch (MalformedURLException e) { System.out.println("File not found...or something!"); }


		// Zum Überlappen der Kante eine Zeile + 1 Texel anhängen:
		for (i=int_size;i<int_size+width+1;i++) texels[i]=texels[i-width];
		
		getColorMinMax();
		
		is_loaded=true;
	}

	public void create_bumpmap()
	{
		// Masks off alpha and red, keeping green and blue in the low 16 bits, the padding row
		// included.
		for (int i=0; i<int_size+width+1;i++)
			texels[i] = texels[i]&65535;
	}

	public void getColorMinMax()
	{
		int r,g,b;
		int i;
		
		highest_r=0;
		highest_g=0;		
		highest_b=0;
		lowest_r=255;
		lowest_g=255;
		lowest_b=255;

		// Only the image area is scanned, not the padding; with int_size 0 the start values 0 and
		// 255 remain.
		for (i=0;i<int_size;i++)
		{
			int col = texels[i];

			r=(col>>16)&255;
			g=(col>>8)&255;
			b=(col)&255;

			if (r > highest_r) highest_r=r;
			if (g > highest_g) highest_g=g;
			if (b > highest_b) highest_b=b;
			if (r < lowest_r) lowest_r=r;
			if (g < lowest_g) lowest_g=g;
			if (b < lowest_b) lowest_b=b;
		}
	}

}
