/*
 * Cyclic list of strings with a cursor; get_next_element advances pos and wraps to zero past the
 * last element.
 */
import java.util.Vector;

public final class anylist {

	Vector list=new Vector();
	int pos=0;


	public void reset_list() {
		pos=0;
	}

	public void prereset_list() {
		// Starting at -1 makes the first get_next_element return element 0.
		pos=-1;
	}

	public void add_to_list(String name) {
		list.addElement(name);
	}

	public String get_cur_element() {
		return (String)(list.elementAt(pos));
	}

	public String get_next_element() {
		next_pos();
		return get_cur_element();
	}

	public void next_pos() {
		pos++;
		if (pos>=list.size()) pos=0;
	}

}
