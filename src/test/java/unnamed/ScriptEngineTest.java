package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/** Script commands that branch: IF jumps when its condition does not hold, GOTO always; SET, ADD, END. */
public class ScriptEngineTest {
    /** After the 5-short trigger: IF var1 == 5 else 15; SET var2 7; GOTO 18; (15) SET var2 9; (18) IF answer0 == 1 else 26; ADD var2 10; (26) END. */
    static final short[] ENTRY = {0, 0, 0, 0, 0, 4, 1, 1, 5, 15, 2, 2, 7, 5, 18, 2, 2, 9, 4, 3, 0, 1, 26, 3, 2, 10, 0};

    static int run(int var1, int answer) throws Exception {
        ScriptEngine.variables = new int[3];
        ScriptEngine.variables[1] = var1;
        GameData.answers = new int[] {answer};
        ScriptEngine s = ScriptEngine.current = new ScriptEngine();
        for (Object[] f : new Object[][] {{"code", ENTRY}, {"pc", 5}, {"host", new Actor()}}) {
            Field field = ScriptEngine.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(s, f[1]);
        }
        Method run = ScriptEngine.class.getDeclaredMethod("run", boolean.class);
        run.setAccessible(true);
        assertEquals(true, run.invoke(s, false));
        assertNull("END finishes the script", ScriptEngine.current);
        return ScriptEngine.variables[2];
    }

    @Test
    public void ifJumpsWhenItsConditionFails() throws Exception {
        assertEquals(7, run(5, 0));
        assertEquals(9, run(4, 0));
        assertEquals(17, run(5, 1));
        assertEquals(19, run(0, 1));
    }
}
