<?xml version="1.0" encoding="UTF-8"?>
<!-- Placeholder for the compiled ATL library BpmnVpExtension: the ATL compiler is served by no registry,
     so this only names the library; it adds no rule of its own. -->
<asm name="BpmnVpExtension"/>
