package unnamed;

/**
 * Base of TextEntry; holds nothing.
 */
class TextBase {

	TextBase(){
	}

	TextBase(String string){
	}
}
