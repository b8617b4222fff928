package com.peldaria.qummute;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;

/**
 The app under test (robolectric.properties). Robolectric makes a new Application for each test but keeps the
 classes, so each test starts as a new process would: the model's singletons and EventBus from the test before are
 dropped, then the app's own start (QummuteApplication) runs.
*/
public class TestQummuteApplication extends QummuteApplication {

    @Override
    public void onCreate() {
        try {
            for (Class<?> type : modelClasses()) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
            defaultBus.setAccessible(true);
            defaultBus.set(null, null);
        } catch (ReflectiveOperationException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static java.util.List<Class<?>> modelClasses() throws ClassNotFoundException, URISyntaxException {
        java.util.List<Class<?>> classes = new java.util.ArrayList<>();
        File folder = new File(new File(QummuteApplication.class.getResource("QummuteApplication.class").toURI()).getParentFile(), "model");
        for (String name : folder.list()) {
            if (name.endsWith(".class") && !name.contains("$")) {
                classes.add(Class.forName("com.peldaria.qummute.model." + name.replace(".class", ""), false,
                        TestQummuteApplication.class.getClassLoader()));
            }
        }
        return classes;
    }
}
