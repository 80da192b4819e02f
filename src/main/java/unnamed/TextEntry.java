/*
 * Text item that passes an optional initial string to TextBase.
 */
package unnamed;

public final class TextEntry extends TextBase {

	public TextEntry(){
	}

	public TextEntry(String string){
		super(string);
	}
}
