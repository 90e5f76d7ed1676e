import com.ibm.security.pam.*;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

/** Runs a PAM service for a user: java -cp target/classes example/PamExample.java SERVICE USER [passwd]
 * <P>Prints each message and answers each prompt with the next line of standard input.
 */
public class PamExample {

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		PamConversation conversation = (items, obj) -> {
			for (PamConvItem item : items) {
				System.out.println(item.getString1());
				if (item.getStyle() == PamConstants.PAM_PROMPT_ECHO_OFF || item.getStyle() == PamConstants.PAM_PROMPT_ECHO_ON) {
					try {
						item.setString2(in.readLine());
					}
					catch (java.io.IOException e) {
						throw new PamException();
					}
				}
			}
			return(0);
		};
		Pam.init(0, Map.of("libName", "target/libpamjni.so"));
		Pam pam = new Pam();
		pam.start(args[0], args[1], conversation, null);
		try {
			if (args.length > 2 && args[2].equals("passwd")) {
				pam.chAuthTok(0);
			}
			else {
				pam.authenticate(0);
				pam.acctMgmt(0);
				pam.openSession(0);
				pam.closeSession(0);
			}
		}
		catch (PamException e) {
			System.out.println(e.getMessage());
			pam.end(e);
			return;
		}
		pam.end(null);
		System.out.println("PAM succeeded.");
	}
}
