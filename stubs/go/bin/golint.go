// Stand-in for golint, which the app builds from this file when it installs Go: it reports each
// exported top-level declaration of the given files that has no doc comment, one line each as
// file:line:column: message, with the file named relative to its own folder.
package main

import (
	"fmt"
	"go/ast"
	"go/parser"
	"go/token"
	"os"
	"path/filepath"
)

func main() {
	status := 0
	for _, path := range os.Args[1:] {
		fset := token.NewFileSet()
		file, err := parser.ParseFile(fset, path, nil, parser.ParseComments)
		if err != nil {
			fmt.Println(err)
			status = 1
			continue
		}
		report := func(pos token.Pos, kind, name string) {
			p := fset.Position(pos)
			fmt.Printf("%s:%d:%d: exported %s %s should have comment or be unexported\n",
				filepath.Base(p.Filename), p.Line, p.Column, kind, name)
		}
		for _, decl := range file.Decls {
			switch d := decl.(type) {
			case *ast.FuncDecl:
				if d.Name.IsExported() && d.Doc == nil {
					kind := "function"
					if d.Recv != nil {
						kind = "method"
					}
					report(d.Pos(), kind, d.Name.Name)
				}
			case *ast.GenDecl:
				for _, spec := range d.Specs {
					switch s := spec.(type) {
					case *ast.TypeSpec:
						if s.Name.IsExported() && d.Doc == nil && s.Doc == nil {
							report(s.Pos(), "type", s.Name.Name)
						}
					case *ast.ValueSpec:
						for _, name := range s.Names {
							if name.IsExported() && d.Doc == nil && s.Doc == nil {
								report(name.Pos(), d.Tok.String(), name.Name)
							}
						}
					}
				}
			}
		}
	}
	os.Exit(status)
}
