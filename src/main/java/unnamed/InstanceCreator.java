/*
 * Defines how objects of a class are created; the one shown implementation builds instances
 * through the class's no-argument constructor and returns itself from bindType.
 */
package unnamed;

public abstract class InstanceCreator {

    public abstract Object newInstance();

    public abstract InstanceCreator bindType(TypeInfo target);

    public static class ClassInstanceCreator extends InstanceCreator {
        private Class<?> clazz;

        ClassInstanceCreator(Class<?> refc) {
            clazz = refc;
        }

        @Override
        public Object newInstance() {
            try {
                // Class.newInstance needs an accessible no-argument constructor; its checked
                // failures are rethrown as an unchecked exception.
                return clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException exceptione) {
                // The class cannot be instantiated; report it to the caller
                throw new RuntimeException(exceptione);
            }
        }

        @Override
        public InstanceCreator bindType(TypeInfo target) {
            return this;
        }
    }
}
