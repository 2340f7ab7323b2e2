/*
 * Stand-in for the libxposed API's XposedModuleInterface (no registry here serves it): the
 * callbacks the framework makes into a module and their parameters, with only the members this
 * project calls.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    final class ModuleLoadedParam {
        private final String processName;
        private final boolean systemServer;

        public ModuleLoadedParam(String processName, boolean systemServer) {
            this.processName = processName;
            this.systemServer = systemServer;
        }

        public String getProcessName() { return processName; }
        public boolean isSystemServer() { return systemServer; }
    }

    final class SystemServerStartingParam {
        private final ClassLoader classLoader;

        public SystemServerStartingParam(ClassLoader classLoader) { this.classLoader = classLoader; }

        public ClassLoader getClassLoader() { return classLoader; }
    }

    final class PackageReadyParam {
        private final String packageName;
        private final ClassLoader classLoader;
        private final boolean firstPackage;

        public PackageReadyParam(String packageName, ClassLoader classLoader, boolean firstPackage) {
            this.packageName = packageName;
            this.classLoader = classLoader;
            this.firstPackage = firstPackage;
        }

        public String getPackageName() { return packageName; }
        public ClassLoader getClassLoader() { return classLoader; }
        public boolean isFirstPackage() { return firstPackage; }
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onSystemServerStarting(SystemServerStartingParam param) {}

    default void onPackageReady(PackageReadyParam param) {}
}
