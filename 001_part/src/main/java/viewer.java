import java.applet.Applet;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * Starts the engine: loads a scene into a world, renders it into a framebuffer shown in a window
 * and walks through it by keyboard, or along route.bmk while the benchmark runs. As an
 * application it loads relative to the working directory; as an applet, from its code base.
 */
public final class viewer extends Applet implements Runnable, KeyListener {

	int w=640, h=480;
	URL codebase=null;
	Frame frame;
	world myWorld=new world();
	framebuffer fb;
	Image image;
	anylist texture_list=new anylist();
	anylist object_list=new anylist();
	int anim_object;
	float anim=0;
	int frames=0;
	boolean[] keys=new boolean[256];

	// Movement and turning: route.bmk names, keys, and the world.check_collision side of the first six.
	static final String[] moves={"forward","back","down","up","right","left","turnleft","turnright"};
	/**
	 * Parallel to moves: entry i is the key for moves[i], so both arrays must keep one order.
	 */
	static final int[] move_keys={KeyEvent.VK_UP,KeyEvent.VK_DOWN,KeyEvent.VK_PAGE_DOWN,KeyEvent.VK_PAGE_UP,
			KeyEvent.VK_D,KeyEvent.VK_A,KeyEvent.VK_LEFT,KeyEvent.VK_RIGHT};

	public static void main(String[] args) {
		// Arguments are the scene file, then the sampling mode. Both are optional, and a mode that
		// is not a number throws before any window opens.
		new Thread(open(args.length>0 ? args[0] : "scene.txt", args.length>1 ? Integer.parseInt(args[1]) : 0)).start();
	}

	static viewer open(String scene, int mode) {
		viewer v=new viewer();
		v.frame=new Frame("viewer");
		v.load(scene, mode);
		// The frame's insets are only known once its peer exists. Sizing first would leave the
		// border out and cut off the picture.
		v.frame.addNotify();
		Insets in=v.frame.getInsets();
		v.frame.setSize(v.w+in.left+in.right, v.h+in.top+in.bottom);
		v.frame.addKeyListener(v);
		v.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		v.frame.setVisible(true);
		v.image=v.fb.create(null);
		return v;
	}

	public void init() {
		// The applet takes its size from its page. load needs w and h set first, since the
		// framebuffer is built from them.
		codebase=getCodeBase();
		w=getSize().width;
		h=getSize().height;
		load("scene.txt", 0);
		image=fb.create(this);
		addKeyListener(this);
	}

	public void start() {
		new Thread(this).start();
	}

	void load(String scene, int mode) {
		// Mode 1 renders at twice the size and averages down; mode 2 renders at half and enlarges.
		// At 640 wide that gives 1280 or 320.
		fb=new framebuffer(w, h, mode);
		config.print_configuration();
		config.do_benchmark();

		// Index 0 gives calc_normals its size, "textur1" is the jaw loader's default, "textur8" every
		// triangle's bump map, index 11 every triangle csloader makes.
		for (int i=0; i<12; i++) myWorld.add_texture("textur"+i, new texture(codebase, "textur"+i+".png", 256, 256, 24));
		for (int i=1; i<5; i++) myWorld.add_texture("pcttextur"+i, new texture(codebase, "pcttextur"+i+".png", 256, 256, 24));
		// The mapper reads bump texels as green and blue offsets only.
		myWorld.textures[myWorld.get_texture("textur8")].create_bumpmap();
		myWorld.add_dummy_texture("dummy", myWorld.textures[0]);
		myWorld.load_scene(codebase, scene);

		// The scene's last object is the animated one that cycles and blends.
		anim_object=myWorld.world.size()-1;
		// These are the lists the T and O keys step through.
		texture_list.add_to_list("textur1.png");
		texture_list.add_to_list("wood.jpg");
		texture_list.add_to_list("textur2.png");
		object_list.add_to_list("cube.jaw");
		object_list.add_to_list("pyramid.jaw");
		object_list.add_to_list("dino.asc");
	}

	public void run() {
		while (true) {
			step();
			// Paces walking by keyboard; the benchmark runs at full speed.
			if (!config.benchmark) try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}

	/**
	 * One frame: moves, renders and shows it.
	 */
	synchronized void step() {
		for (int i=0; i<moves.length; i++) {
			if (config.benchmark ? bmark.getKey(moves[i]) : keys[move_keys[i]]) {
				// Collision sides start at 1, hence i+1.
				if (i<6) myWorld.check_collision(i+1);
				else myWorld.ViewMatrix.Rotate_y(i==6 ? 0.05f : -0.05f);
			}
		}
		if (config.turn_objects) anim+=config.turn_speed;

		fb.clear(0,0,0);
		myWorld.process_polygons(anim, fb.middle_x, fb.middle_y, fb.scale_x, fb.scale_y, fb.divx, fb.divy);
		myWorld.draw(fb);
		fb.Update();
		Graphics g=(frame!=null) ? frame.getGraphics() : getGraphics();
		// The window draws the image below its title bar, at the top inset.
		if (frame!=null) fb.Display(g, image, frame.getInsets().top);
		else fb.Display(g, image);
		g.dispose();

		// Gets the frame count before this frame's increment.
		if (config.benchmark) bmark.nextStep(frames);
		frames++;
	}

	/**
	 * Synchronized with step, so texture, object and level swaps never land in the middle of a
	 * frame.
	 */
	public synchronized void keyPressed(KeyEvent e) {
		int k=e.getKeyCode();
		// Key codes past 255 fall outside keys and are only handled by the switch.
		if (k<keys.length) keys[k]=true;
		switch (k) {
			case KeyEvent.VK_W:
				if (frame!=null) fb.InitWireframe_app(frame, w, h);
				else fb.InitWireframe(this, w, h);
				break;
			case KeyEvent.VK_L: config.toggle_gouraud(); break;
			case KeyEvent.VK_M: config.blur=!config.blur; break;
			case KeyEvent.VK_B: bmark.startBench(frames); break;
			case KeyEvent.VK_T: myWorld.cycle_texture("textur1", texture_list, codebase); break;
			case KeyEvent.VK_O: myWorld.cycle_object(anim_object, object_list, codebase); break;
			case KeyEvent.VK_E:
				object o=myWorld.get_object(anim_object);
				o.set_blending(!o.is_blended);
				break;
			case KeyEvent.VK_C: new csloader(codebase, myWorld.get_object(2)); break;
			// No break is needed, since System.exit does not return.
			case KeyEvent.VK_ESCAPE: System.exit(0);
		}
	}

	public void keyReleased(KeyEvent e) {
		int k=e.getKeyCode();
		if (k<keys.length) keys[k]=false;
	}

	public void keyTyped(KeyEvent e) {}

}
