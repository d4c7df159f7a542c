/**
 * Adds nothing to bufferedmatrix; a camera is a bufferedmatrix under another name.
 */
public class camera extends bufferedmatrix {
}
