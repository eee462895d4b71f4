// Build step (Maven 'process-classes'): what Hilt's Gradle plugin does to bytecode. A class annotated
// @AndroidEntryPoint or @HiltAndroidApp in the short form (no base class named in the annotation) gets
// the generated Hilt_<Name> as its superclass, and its calls to super go to Hilt_<Name>.
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Each qualifying class file is rewritten in place, so a second run finds its superclass already
 * equal to the Hilt_ name and leaves it alone.
 */
public class HiltTransform {
    /**
     * Annotation descriptors in JVM form, matched against each class-level annotation ASM reports,
     * whether it is visible at runtime or not.
     */
    private static final List<String> ENTRY_POINTS = List.of(
            "Ldagger/hilt/android/AndroidEntryPoint;", "Ldagger/hilt/android/HiltAndroidApp;");

    public static void main(String[] args) throws IOException {
        // args[0] is the compiled-classes root; each class's package path is resolved against it
        // to look for the Hilt_ class file.
        Path classes = Path.of(args[0]);
        int count = 0;
        try (Stream<Path> files = Files.walk(classes)) {
            // The cast turns the stream's iterator method into an Iterable, so the loop body may
            // throw IOException, which a lambda could not.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                if (transform(classes, file)) count++;
            }
        }
        System.out.println("hilt-transform: " + count + " classes now extend their Hilt_ base");
    }

    private static boolean transform(Path classes, Path file) throws IOException {
        ClassReader reader = new ClassReader(Files.readAllBytes(file));
        String name = reader.getClassName();
        String simple = name.substring(name.lastIndexOf('/') + 1);
        // Example: com/app/Outer$Main gives com/app/Hilt_Outer_Main; a class in no package gets
        // plain Hilt_ plus its name, since lastIndexOf gives -1.
        String hilt = name.substring(0, name.lastIndexOf('/') + 1) + "Hilt_" + simple.replace('$', '_');
        // Skipped: classes with no superclass, ones already rewritten, ones with no Hilt_ class
        // compiled beside them, and entry points that name their base in the annotation.
        if (reader.getSuperName() == null || reader.getSuperName().equals(hilt)
                || !Files.exists(classes.resolve(hilt + ".class")) || !isShortFormEntryPoint(reader)) {
            return false;
        }
        String oldSuper = reader.getSuperName();
        // With flags 0 the writer copies max stack, locals and frames as visited instead of
        // computing them; the rewrite changes names only, not stack shapes.
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String n, String signature, String superName, String[] interfaces) {
                // Passing null drops the generic signature, which would otherwise still name the
                // old superclass.
                super.visit(version, access, n, null, hilt, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String n, String desc, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, n, desc, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mn, String md, boolean itf) {
                        // Covers the constructor's super(...) call and super.method(...) calls;
                        // invokespecial on other owners, such as this class's own private methods,
                        // keeps its target.
                        if (opcode == Opcodes.INVOKESPECIAL && owner.equals(oldSuper)) owner = hilt;
                        super.visitMethodInsn(opcode, owner, mn, md, itf);
                    }
                };
            }
        }, 0);
        Files.write(file, writer.toByteArray());
        return true;
    }

    private static boolean isShortFormEntryPoint(ClassReader reader) {
        // Slot 0: an entry-point annotation was seen; slot 1: it names a base through value. An
        // array, because the anonymous visitors can only change captured state through a final
        // reference.
        boolean[] found = {false, false};
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                // Returning null makes ASM skip the elements of any other annotation.
                if (!ENTRY_POINTS.contains(desc)) return null;
                found[0] = true;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String n, Object value) {
                        if ("value".equals(n)) found[1] = true;
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return found[0] && !found[1];
    }
}
