package com.raltetor.svassist.core.model;

import java.util.List;

public interface IEcVirtualFolder extends IEcElement
{
    public List<IEcVirtualFolder> getFolderOnly();
    
    /*
     * Adds a child to the folder
     */
    public void addChild(Object file);

    /*
     * Removes a child from folder
     */
    public boolean removeFile(Object file);

    /*
     * Gets all children in the folder
     */
    public List<Object> getAllChildren();

   /*
     * Gets a child of the folder according to given path
     */
    public Object getChildByPath(String filePath);

    /*
     * Gets a list of children - files in virtual folder
     */
    public List<Object> getFilesInVirtualFolder(boolean isDeep);
    
    /*
     * Gets virtual folder name
     */
    @Override
    public String getName();

    /*
     * Sets virtual folder name
     */
    public void setName(String name);

    /*
     * Gets virtual folder type
     */
    public EcVirtualFolderType getFolderType();

    /*
     *  Sets virtual folder type
     */
    public void setFolderType(EcVirtualFolderType type);

    /*
     * Gets the containing folder of the given file path
     */
    public IEcVirtualFolder getContainingFolder(String filePath);

}
