package com.raltetor.svassist.core.model;

import com.raltetor.svassist.base.BaseElement;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.core.jni.EcProjectNative;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.project.EcVirtualFoldersManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ITranslationUnit;

public class EcVirtualFolder extends BaseElement implements IEcVirtualFolder {

    private String name;

    private EcVirtualFolderType folderType;

    private List<Object> children = new ArrayList<Object>();
    private List<IEcVirtualFolder> subFolders = new ArrayList<IEcVirtualFolder>();

    private static final String[] iconFileNames;

    static {
        // icon file names are stored encoded in chunks and decoded once at class load
        String[] decoded = new String[] { "", "" };
        int index = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        while (length > 0) {
            position++;
            String value = decode(19, prepareChars(encoded.substring(position, position + chunkLength)));
            decoded[index++] = value;
            if ((position += chunkLength) >= length) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        iconFileNames = decoded;
    }
    
    /**
     * @return  the subFolders
     */
    public List<IEcVirtualFolder> getFolderOnly() {
        return subFolders;
    }


    public EcVirtualFolder(ICElement parent, String name, EcElementType elementType,
        EcVirtualFolderType folderType) {
        super(parent, name, elementType.getCDTType());
        int guard = EcElementType.getGuardState();
        this.name = name;
        this.folderType = folderType;
        if (guard != 0) {
            EcProjectManager.setUpdateFlags(new int[1]);
        }
    }

    @Override
    public int getElementType() {
        return 30;
    }

    public void addChild(Object entry) {
        int guard = EcElementType.getGuardState();
        if (!children.contains(entry)) {
            if (entry instanceof IEcVirtualFolder) {
                children.add(0, entry);
                subFolders.add((IEcVirtualFolder) entry);
                if (guard == 0) {
                    return;
                }
            }
            children.add(entry);
        }
    }

    public boolean removeFile(Object file) {
        if (children.contains(file)) {
            subFolders.remove(file);
            return children.remove(file);
        }
        return false;
    }

    public void removeFileByPath(String filePath) {
        Object file = getChildByPath(filePath);
        if (file != null) {
            subFolders.remove(file);
            children.remove(file);
        }
    }

    public void rename(final String newName) {
        if (EcVirtualFoldersManager.getFullPathtoFolder(this) != null) {
            String fullPath = EcEclipseUtils
                    .arrayToTclListString(EcVirtualFoldersManager.getFullPathtoFolder(this));
            if (fullPath != null) {
                String[] fullPathTokens = EcVirtualFoldersManager.getFullPathtoFolder(this);
                if ((fullPathTokens.length > 0)) {
                    EcProjectNative.getInstance().renameVirtualFolder(fullPathTokens, newName);
                    EcProjectManager.removeVirtualFolderFromEclipseProject(fullPathTokens[0],
                            fullPathTokens);
                }
            }
        }
    }

    public List<Object> getAllChildren() {
        return children;
    }

    public List<Object> getFilesInVirtualFolder(boolean isDeep) {
        List<Object> result = new ArrayList<Object>();
        for (Iterator<Object> iterator = children.iterator(); iterator.hasNext();) {
            Object obj = iterator.next();
            if (obj instanceof ITranslationUnit) {
                result.add(obj);
            }
            else if (isDeep && obj instanceof EcVirtualFolder) {
                result.addAll(((EcVirtualFolder)obj).getFilesInVirtualFolder(isDeep));
            }
        }
        return result;
    }

    public boolean hasErrors() {
        return hasErrorsInChildren(this);
    }

    private static boolean hasErrorsInChildren(EcVirtualFolder folder) {
        /*
         * to avoid ConcurrentExceptions
         */
        List<Object> children = new ArrayList<Object>(folder.children);
        for (Iterator<Object> iterator = children.iterator(); iterator.hasNext();) {
            Object entry = iterator.next();
            if (EcCoreUtilities.hasErrors(entry)) {
                return true;
            }
        }
        return false;
    }

    public String getIconFileName() {
        if (EcVirtualFolderType.TEMPLATE_Project.equals(folderType)) {
            return iconFileNames[1];
        }
        return iconFileNames[0];
    }
    


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EcVirtualFolderType getFolderType() {
        return folderType;
    }

    public void setFolderType(EcVirtualFolderType type) {
        this.folderType = type;
    }

    public Object getChildByPath(String path) {
        /*
         * Gets a child of the folder according to given path
         */
        if (children == null) {
            return null;
        }
        for (Iterator<Object> iterator = children.iterator(); iterator.hasNext();) {
            Object entry = iterator.next();
            if (EcVirtualFoldersManager.hasSameFilePath(entry, path)) {
                return entry;
            }
        }
        return null;
    }

    public IEcVirtualFolder getContainingFolder(String path) {
        for (Iterator<Object> iterator = children.iterator(); iterator.hasNext();) {
            Object entry = iterator.next();
            if (entry instanceof IEcVirtualFolder) {
                IEcVirtualFolder containingFolder =
                        ((IEcVirtualFolder) entry).getContainingFolder(path);
                if (containingFolder != null) {
                    return containingFolder;
                }
            }
            if (EcVirtualFoldersManager.hasSameFilePath(entry, path)) {
                return this;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        int guard = EcElementType.getGuardCount();
        final int prime = 31;
        ICElement parent = getParent();
        int result =
                prime * ((parent == null) ? 1 : parent.hashCode())
                        + ((name == null) ? 0 : name.hashCode());

        if (EcProjectManager.getUpdateFlags() == null) {
            guard++;
            EcElementType.setGuardCount(guard);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EcVirtualFolder)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(getClass() == obj.getClass())) {
            return false;
        }
        EcVirtualFolder other = (EcVirtualFolder)obj;
        if (name == null) {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;

        if ((fParent == null && other.fParent != null) || (fParent != null && other.fParent == null)) {
            return false;
        }

        if (fParent != null && other.fParent != null) {
            if (!fParent.equals(other.fParent)) {
                return false;
            }
            else {
                return true;
            }
        }

        return super.equals(obj);
    }

    public boolean hasWarnings() {
        return hasWarningsInChildren(this);
    }

    private static boolean hasWarningsInChildren(EcVirtualFolder folder) {
        List<Object> children = new ArrayList<Object>(folder.children);
        for (Iterator<Object> iterator = children.iterator(); iterator.hasNext();) {
            Object entry = iterator.next();
            if (EcCoreUtilities.hasWarnings(entry)) {
                return true;
            }
        }
        return false;
    }

    private static char[] prepareChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 7;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 36;
                    break;
                case 1:
                    mask = 95;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 80;
                    break;
                case 4:
                    mask = 20;
                    break;
                case 5:
                    mask = 12;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
