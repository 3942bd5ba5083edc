package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts Greek text to the ASCII Beta Code strings in betaTable, one char at a time, and returns
 * the result in lower case. The conversion goes one way only; nothing here turns Beta Code back
 * into Greek.
 */
public class BetaCode implements Encoder {

	/**
	 * Each row pairs one Greek character with its code, and the first string must be a single char
	 * because buildMap keys on charAt(0). Capitals start with "*" and put breathing and accent
	 * marks between the star and the letter. Small letters put the marks after the letter. Iota
	 * subscript "|" and dialytika "+" always follow the letter. For example, capital alpha with
	 * dasia and oxia is "*(/A", while the small form is "A(/". Several characters share one code,
	 * so the output cannot tell them apart: both small sigmas become "S", and the tonos and oxia
	 * forms of small alpha both become "A/". Characters not listed here are copied through
	 * unchanged by encode.
	 */
	static String[][] betaTable =
	{
		{"\u0391","*A"},		// capital alpha
		{"\u0392","*B"},		// capital beta
		{"\u0393","*G"},		// capital gamma
		{"\u0394","*D"},		// capital delta
		{"\u0395","*E"},		// capital epsilon
		{"\u0396","*Z"},		// capital zeta
		{"\u0397","*H"},		// capital eta
		{"\u0398","*Q"},		// capital theta
		{"\u0399","*I"},		// capital iota
		{"\u039a","*K"},		// capital kappa
		{"\u039b","*L"},		// capital lambda
		{"\u039c","*M"},		// capital mu
		{"\u039d","*N"},		// capital nu
		{"\u039e","*C"},		// capital xi
		{"\u039f","*O"},		// capital omicron
		{"\u03a0","*P"},		// capital pi
		{"\u03a1","*R"},		// capital rho
		
		{"\u03a3","*S"},		// capital sigma
		{"\u03a4","*T"},		// capital tau
		{"\u03a5","*U"},		// capital upsilon
		{"\u03a6","*F"},		// capital phi
		{"\u03a7","*X"},		// capital chi
		{"\u03a8","*Y"},		// capital psi
		{"\u03a9","*W"},		// capital omega

		{"\u03aa","*I+"},	// capital iota with dialytika
		{"\u03ab","*U+"},	// capital upsilon with dialytika

		{"\u03ac","A/"},		// smalla with oxia
		{"\u03ad","E/"},		// small epsilon with oxia
		{"\u03ae","H/"},		// small eta with oxia
		{"\u03af","I/"},		// small iota with oxia

		{"\u03b1","A"},			// small alpha
		{"\u03b2","B"},			// small beta
		{"\u03b3","G"},			// small gamma
		{"\u03b4","D"},			// small delta
		{"\u03b5","E"},			// small epsilon
		{"\u03b6","Z"},			// small zeta
		{"\u03b7","H"},			// small eta
		{"\u03b8","Q"},			// small theta
		{"\u03b9","I"},			// small iota
		{"\u03ba","K"},			// small kappa
		{"\u03bb","L"},			// small lambda
		{"\u03bc","M"},			// small mu
		{"\u03bd","N"},			// small nu
		{"\u03be","C"},			// small xi
		{"\u03bf","O"},			// small omicron
		{"\u03c0","P"},			// small pi
		{"\u03c1","R"},			// small rho
		// both the final and the non-final small sigma are written as S
		{"\u03c2","S"},			// small final sigma
		{"\u03c3","S"},			// small non-final sigma
		{"\u03c4","T"},			// small tau
		{"\u03c5","U"},			// small upsilon
		{"\u03c6","F"},			// small phi
		{"\u03c7","X"},			// small chi
		{"\u03c8","Y"},			// small psi
		{"\u03c9","W"},			// small omega

		{"\u03ca","I+"},		// small iota with dialytika
		{"\u03cb","U+"},		// small upsilon with dialytika

		{"\u03cc","O/"},		// small omicron with oxia
		{"\u03cd","U/"},		// small upsilon with oxia
		{"\u03ce","W/"},		// small omega with oxia

		{"\u1f00","A)"},		// small a with psili, i.e., small alpha with psili
		{"\u1f01","A("},		// small a with dasia, i.e., small alpha with dasia
		{"\u1f02","A)\\"},		// small a with psili and varia
		{"\u1f03","A(\\"},		// small a with dasia and varia
		{"\u1f04","A)/"},		// small a with psili and oxia
		{"\u1f05","A(/"},		// small a with dasia and oxia
		{"\u1f06","A)="},		// small a with psili and perispomeni
		{"\u1f07","A(="},		// small a with dasia and perispomeni

		{"\u1f08","*)A"},		// capital a with psili, i.e., capital alpha with psili
		{"\u1f09","*(A"},		// capital a with dasia, i.e., capital alpha with dasia
		{"\u1f0a","*)\\A"},	// capital a with psili and varia
		{"\u1f0b","*(\\A"},	// capital a with dasia and varia
		{"\u1f0c","*)/A"},	// capital a with psili and oxia
		{"\u1f0d","*(/A"},	// capital a with dasia and oxia
		{"\u1f0e","*)=A"},	// capital a with psili and perispomeni
		{"\u1f0f","*(=A"},	// capital a with dasia and perispomeni

		{"\u1f10","E)"},		// small e with psili, i.e., small epsilon with psili
		{"\u1f11","E("},		// small e with dasia, i.e., small epsilon with dasia
		{"\u1f12","E)\\"},		// small e with psili and varia
		{"\u1f13","E(\\"},		// small e with dasia and varia
		{"\u1f14","E)/"},		// small e with psili and oxia
		{"\u1f15","E(/"},		// small e with dasia and oxia

		{"\u1f18","*)E"},		// capital e with psili, i.e., capital epsilon with psili
		{"\u1f19","*(E"},		// capital e with dasia, i.e., capital epsilon with dasia

		{"\u1f1a","*)\\E"},		// capital e with psili and varia
		{"\u1f1b","*(\\E"},		// capital e with dasia and varia
		{"\u1f1c","*)/E"},		// capital e with psili and oxia
		{"\u1f1d","*(/E"},		// capital e with dasia and oxia

		{"\u1f20","H)"},		// small h/eta with psili
		{"\u1f21","H("},		// small h/eta with dasia
		{"\u1f22","H)\\"},		// small h/eta with psili and varia
		{"\u1f23","H(\\"},		// small h/eta with dasia and varia
		{"\u1f24","H)/"},		// small h/eta with psili and oxia
		{"\u1f25","H(/"},		// small h/eta with dasia and oxia

		{"\u1f26","H)="},		// small h/eta with psili and perispomeni
		{"\u1f27","H(="},		// small h/eta with dasia and perispomeni

		{"\u1f28","*)H"},		// capital h/eta with psili
		{"\u1f29","*(H"},		// capital h/eta with dasia
		{"\u1f2a","*)\\H"},		// capital h/eta with psili and varia
		{"\u1f2b","*(\\H"},		// capital h/eta with dasia and varia
		{"\u1f2c","*)/H"},		// capital h/eta with psili and oxia
		{"\u1f2d","*(/H"},		// capital h/eta with dasia and oxia

		{"\u1f2e","*)=H"},		// capital h/eta with psili and perispomeni
		{"\u1f2f","*(=H"},		// capital h/eta with dasia and perispomeni

		{"\u1f30","I)"},		// small iota with psili
		{"\u1f31","I("},		// small iota with dasia
		{"\u1f32","I)\\"},		// small iota with psili and varia
		{"\u1f33","I(\\"},		// small iota with dasia and varia
		{"\u1f34","I)/"},		// small iota with psili and oxia
		{"\u1f35","I(/"},		// small iota with dasia and oxia
		{"\u1f36","I)="},		// small iota with psili and perispomeni

		{"\u1f37","I(="},		// small iota with dasia and perispomeni

		{"\u1f38","*)I"},		// capital iota with psili
		{"\u1f39","*(I"},		// capital iota with dasia

		{"\u1f3a","*)\\I"},		// capital iota with psili and varia
		{"\u1f3b","*(\\I"},		// capital iota with dasia and varia
		{"\u1f3c","*)/I"},		// capital iota with psili and oxia
		{"\u1f3d","*(/I"},		// capital iota with dasia and oxia

		{"\u1f3e","*)=I"},		// capital iota with psili and perispomeni
		{"\u1f3f","*(=I"},		// capital iota with dasia and perispomeni

		{"\u1f40","O)"},		// small omicron with psili
		{"\u1f41","O("},		// small omicron with dasia
		{"\u1f42","O)\\"},		// small omicron with psili and varia
		{"\u1f43","O(\\"},		// small omicron with dasia and varia
		{"\u1f44","O)/"},		// small omicron with psili and oxia
		{"\u1f45","O(/"},		// small omicron with dasia and oxia

		{"\u1f48","*)O"},		// cpaital omicron with psili
		{"\u1f49","*(O"},		// cpaital omicron with dasia
		{"\u1f4a","*)\\O"},		// cpaital omicron with psili and varia
		{"\u1f4b","*(\\O"},		// cpaital omicron with dasia and varia
		{"\u1f4c","*)/O"},		// cpaital omicron with psili and oxia
		{"\u1f4d","*(/O"},		// cpaital omicron with dasia and oxia

		{"\u1f50","U)"},		// small upsilon with psili
		{"\u1f51","U("},		// small upsilon with dasia
		{"\u1f52","U)\\"},		// small upsilon with psili and varia
		{"\u1f53","U(\\"},		// small upsilon with dasia and varia
		{"\u1f54","U)/"},		// small upsilon with psili and oxia
		{"\u1f55","U(/"},		// small upsilon with dasia and oxia
		{"\u1f56","U)="},		// small upsilon with psili and perispomeni
		{"\u1f57","U(="},		// small upsilon with dasia and perispomeni

		{"\u1f58","*)U"},		// capital upsilon with psili
		{"\u1f59","*(U"},		// capital upsilon with dasia

		{"\u1f5a","*)\\U"},		// capital upsilon with psili and varia
		{"\u1f5b","*(\\U"},		// capital upsilon with dasia and varia
		{"\u1f5c","*)/U"},		// capital upsilon with psili and oxia
		{"\u1f5d","*(/U"},		// capital upsilon with dasia and oxia

		{"\u1f5e","*)=U"},		// capital upsilon with psili and perispomeni
		{"\u1f5f","*(=U"},		// capital upsilon with dasia and perispomeni

		{"\u1f60","W)"},		// small w/omega with psili
		{"\u1f61","W("},		// small w/omega with dasia
		{"\u1f62","W)\\"},		// small w/omega with psili and varia
		{"\u1f63","W(\\"},		// small w/omega with dasia and varia
		{"\u1f64","W)/"},		// small w/omega with psili and oxia
		{"\u1f65","W(/"},		// small w/omega with dasia and oxia

		{"\u1f66","W)="},		// small w/omega with psili and perispomeni
		{"\u1f67","W(="},		// small w/omega with dasia and perispomeni

		{"\u1f68","*)W"},		// cpaital w/omega with psili
		{"\u1f69","*(W"},		// cpaital w/omega with dasia
		{"\u1f6a","*)\\W"},		// cpaital w/omega with psili and varia
		{"\u1f6b","*(\\W"},		// cpaital w/omega with dasia and varia
		{"\u1f6c","*)/W"},		// cpaital w/omega with psili and oxia
		{"\u1f6d","*(/W"},		// cpaital w/omega with dasia and oxia

		{"\u1f6e","*)=W"},		// cpaital w/omega with psili and perispomeni
		{"\u1f6f","*(=W"},		// cpaital w/omega with dasia and perispomeni

		{"\u1f70","A\\"},		// small alpha with varia
		{"\u1f71","A/"},		// small alpha with oxia
		{"\u1f72","E\\"},		// small epsilon with varia
		{"\u1f73","E/"},		// small epsilon with oxia
		{"\u1f74","H\\"},		// small h/eta with varia
		{"\u1f75","H/"},		// small h/eta with oxia
		{"\u1f76","I\\"},		// small iota with varia
		{"\u1f77","I/"},		// small iota with oxia
		{"\u1f78","O\\"},		// small omicron with varia
		{"\u1f79","O/"},		// small omicron with oxia
		{"\u1f7a","U\\"},		// small upsilon with varia
		{"\u1f7b","U/"},		// small upsilon with oxia
		{"\u1f7c","W\\"},		// small w/omega with varia
		{"\u1f7d","W/"},		// small w/omega with oxia

		{"\u1f80","A)|"},		// small alpha with psili + ypogegrammeni
		{"\u1f81","A(|"},		// alfa gimmeni kai paxi
		{"\u1f82","A)\\|"},		// small alpha with psili + varia + ypogegrammeni
		{"\u1f83","A(\\|"},		// small alpha with dasia and varia
		{"\u1f84","A)/|"},		// small alpha with psili and oxia
		{"\u1f85","A(/|"},		// small alpha with dasia and oxia
		{"\u1f86","A)=|"},		// small alpha with psili and perispomeni
		{"\u1f87","A(=|"},		// small a with dasia and perispomeni

		{"\u1f88","*)A|"},		// capital alpha with psili
		{"\u1f89","*(A|"},		// capital alpha with dasia
		{"\u1f8a","*)\\A|"},	// capital alpha with psili and varia
		{"\u1f8b","*(\\A|"},	// capital alpha with dasia and varia
		{"\u1f8c","*)/A|"},		// capital alpha with psili and oxia
		{"\u1f8d","*(/A|"},		// capital alpha with dasia and oxia
		{"\u1f8e","*)=A|"},	// capital alpha with psili and perispomeni
		{"\u1f8f","*(=A|"},	// capital alpha with dasia and perispomeni

		{"\u1f90","H)|"},		// small h/eta with psili
		{"\u1f91","H(|"},		// small h/eta with dasia
		{"\u1f92","H)\\|"},		// small h/eta with psili and varia
		{"\u1f93","H(\\|"},		// small h/eta with dasia and varia
		{"\u1f94","H)/|"},		// small h/eta with psili and oxia
		{"\u1f95","H(/|"},		// small h/eta with dasia and oxia
		{"\u1f96","H)=|"},		// small h/eta with psili and perispomeni
		{"\u1f97","H(=|"},		// small h/eta with dasia and perispomeni

		{"\u1f98","*)H|"},		// capital h/eta with psili
		{"\u1f99","*(H|"},		// capital h/eta with dasia

		{"\u1f9a","*)\\H|"},	// capital h/eta with psili and varia
		{"\u1f9b","*(\\H|"},	// small h/eta with dasia and varia
		{"\u1f9c","*)/H|"},		// capital h/eta with psili and oxia
		{"\u1f9d","*(/H|"},		// capital h/eta with dasia and oxia
		{"\u1f9e","*)=H|"},	// capital eta/h with psili and perispomeni
		{"\u1f9f","*(=H|"},	// capital eta/h with dasia and perispomeni

		{"\u1fa0","W)|"},		// small w/omega with psili
		{"\u1fa1","W(|"},		// small w/omega with dasia
		{"\u1fa2","W)\\|"},		// small w/omega with psili and varia
		{"\u1fa3","W(\\|"},		// small w/omega with dasia and varia
		{"\u1fa4","W)/|"},		// small w/omega with psili and oxia
		{"\u1fa5","W(/|"},		// small w/omega with dasia and oxia
		{"\u1fa6","W)=|"},		// small w/omega with psili and perispomeni
		{"\u1fa7","W(=|"},		// small w/omega with dasia and perispomeni

		{"\u1fa8","*)W|"},		// capital w/omega with psili
		{"\u1fa9","*(W|"},		// capital w/omega with dasia
		{"\u1faa","*)\\W|"},	// capital w/omega with psili and varia
		{"\u1fab","*(\\W|"},	// capital w/omega with dasia and varia
		{"\u1fac","*)/W|"},		// capital w/omega with psili and oxia
		{"\u1fad","*(/W|"},		// capital w/omega with dasia and oxia
		{"\u1fae","*)=W|"},	// capital w/omega with psili and perispomeni
		{"\u1faf","*(=W|"},	// capital w/omega with dasia and perispomeni

		{"\u1fb2","A\\|"},		// small alpha with varia and ypogegrammeni
		{"\u1fb3","A|"},		// small alpha with ypogegrammeni
		{"\u1fb4","A/|"},		// small alpha with ypogegrammeni and oxinos
		{"\u1fb6","A="},		// small alpha with perispomeni
		{"\u1fb7","A=|"},		// small alpha with perispomeni and ypogegrammeni

		{"\u1fba","*\\A"},		// capital alpha with varia
		{"\u1fbb","*/A"},		// capital alpha with oxia
		{"\u1fbc","*A|"},		// capital alpha with ypogegrammeni

		{"\u1fc2","H\\|"},		// small h/eta with varia and ypogegrammeni
		{"\u1fc3","H|"},		// small h/eta with ypogegrammeni
		{"\u1fc4","H/|"},		// small h/eta with ypogegrammeni and oxia
		{"\u1fc6","H="},		// small h/eta with perispomeni
		{"\u1fc7","H=|"},		// small h/eta with perispomeni and ypogegrammeni

		{"\u1fca","*\\H"},		// capital h/eta with varia
		{"\u1fcb","*/H"},		// capital h/eta with oxia
		{"\u1fcc","*H|"},		// capital h/eta with ypogegrammeni
	
		{"\u1fd2","I\\+"},		// small iota with varia and dialytika
		{"\u1fd3","I/+"},		// small iota with oxia and dialytika
		{"\u1fd6","I="},		// small iota with perispomeni
		{"\u1fd7","I=+"},		// small iota with perispomeni and dialytika
		{"\u1fda","*\\I"},		// capital iota with varia
		{"\u1fdb","*/I"},		// capital iota with oxia
		
		{"\u1fe2","U\\+"},		// small upsilon with varia and dialytika
		{"\u1fe3","U/+"},		// small upsilon with oxia and dialytika
		{"\u1fe4","R)"},		// small rho with psili
		{"\u1fe5","R("},		// small rho with dasia
		{"\u1fe6","U="},		// small upsilon with perispomeni
		{"\u1fe7","U=+"},		// small upsilon with perispomeni and dialytika
		{"\u1fea","*\\U"},		// capital upsilon with varia
		{"\u1feb","*/U"},		// capital upsilon with oxia
		{"\u1fec","*(R"},		// capital rho with dasia

		{"\u1ff2","W\\|"},		// small w/omega with varia and ypogegrammeni
		{"\u1ff3","W|"},		// small w/omega with ypogegrammeni
		{"\u1ff4","W/|"},		// small w/omega with oxia and ypogegrammeni
		{"\u1ff6","W="},		// small w/omega with perispomeni
		{"\u1ff7","W=|"},		// small w/omega with perispomeni and ypogegrammeni

		{"\u1ff8","*\\O"},		// capital omicron with varia
		{"\u1ff9","*/O"},		// capital omicron with oxia
		{"\u1ffa","*\\W"},		// capital w/omega with varia
	
	  {"\u1ffb","*/W"},		// capital w/omega with oxia
		{"\u1ffc","*W|"},		// capital w/omega with ypogegrammeni

	};

	/**
	 * Char-to-code lookup. It stays null until buildMap runs, and encode builds it on first use.
	 */
	private Map betaMap;
	/**
	 * Rebuilds the lookup from betaTable on every call and replaces any earlier map. If a
	 * character appeared in two rows, the later row would win, because put overwrites. Edits to
	 * betaTable made after the map exists are not seen until buildMap is called again.
	 */
	public void buildMap() {
          betaMap = new HashMap();
          for(int i=0;i<betaTable.length;i++) {
            betaMap.put(new Character(betaTable[i][0].charAt(0)), betaTable[i][1]);
          }
        }
	/**
	 * Null text throws NullPointerException, and an empty string gives an empty result. Output can
	 * be up to five times longer than the input, since one char can become a code such as "*)\A|".
	 */
	public String encode(String text) {
          // insure that the map has been built
          if(betaMap==null) buildMap();
          // go through text and construct new coded string
          StringBuffer buf = new StringBuffer();
          // Walks UTF-16 chars, so a character outside the Basic Multilingual Plane is looked up
          // as two halves. Neither half is in the table, so both are copied as they are.
          for(int i=0;i<text.length();i++) {
            // Boxed to match the Character keys stored by buildMap; equality is by char value, so
            // a fresh object still finds its entry.
            Character c = new Character(text.charAt(i));
            String lookup = (String)betaMap.get(c);
            if(lookup!=null) buf.append(lookup);
            else buf.append(c);
          }
          // Lowercasing covers the whole output and runs after lookup. "*A" becomes "*a", Latin
          // letters already in the input are lowered too, and the star is left as the only case
          // mark. A Greek capital absent from the table comes out as its lower-case Greek letter,
          // not as code.
          return buf.toString().toLowerCase();
        }
}
